/*
 * Keeps the night window and the boot setting in one private SharedPreferences file and turns them
 * into alarms and lock-screen behaviour. Times are stored as minutes after midnight. Every setter
 * of the mode or window calls scheduleWakeUp, which replaces the single broadcast alarm with one
 * at the next end of the night. isNight and msUntilNextChange read the same values to decide the
 * current state and when it next flips. openFrame and showOverLockScreen bring the frame activity
 * up and place it over the keyguard.
 */
package com.norralix.daliphotoframe

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import java.util.Calendar

/** Night-time screen scheduling preferences and the alarms that drive them. */
object ScreenSchedule {

    private const val PREFS = "photo_frame"
    private const val KEY_NIGHT_MODE = "night_mode"
    /**
     * Stored as minutes after midnight, so 23:00 is 1380.
     */
    private const val KEY_NIGHT_START = "night_start_min"
    private const val KEY_NIGHT_END = "night_end_min"
    private const val KEY_START_ON_BOOT = "start_on_boot"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored name falls back to OFF instead of throwing.
     */
    fun nightMode(context: Context): NightMode {
        val stored = prefs(context).getString(KEY_NIGHT_MODE, null)
        return NightMode.entries.find { it.name == stored } ?: NightMode.OFF
    }

    /**
     * Defaults are 23:00 (1380) and 07:00 (420), a window that wraps midnight.
     */
    fun nightStart(context: Context) = prefs(context).getInt(KEY_NIGHT_START, 23 * 60)

    fun nightEnd(context: Context) = prefs(context).getInt(KEY_NIGHT_END, 7 * 60)

    /** Switching the night mode on or off reschedules the next wake-up on the spot. */
    fun setNightMode(context: Context, mode: NightMode) {
        // apply() writes to disk later but updates the in-memory value at once, so scheduleWakeUp
        // reads the new mode.
        prefs(context).edit().putString(KEY_NIGHT_MODE, mode.name).apply()
        scheduleWakeUp(context)
    }

    fun setNightStart(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_NIGHT_START, minutes).apply()
        scheduleWakeUp(context)
    }

    fun setNightEnd(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_NIGHT_END, minutes).apply()
        scheduleWakeUp(context)
    }

    /** On by default. */
    fun startOnBoot(context: Context) = prefs(context).getBoolean(KEY_START_ON_BOOT, true)

    fun setStartOnBoot(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_START_ON_BOOT, enabled).apply()
    }

    /** Before Android 10 the app may start its activity by itself; from then on it needs the overlay permission. */
    fun canStartByItself(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context)

    /** Is now (or [now]) inside the configured night window? */
    fun isNight(context: Context, now: Calendar = Calendar.getInstance()): Boolean {
        // With night mode OFF it is never night, whatever the window.
        if (nightMode(context) == NightMode.OFF) return false
        val start = nightStart(context)
        val end = nightEnd(context)
        // For example, 06:30 gives 390, which is below the default end of 420 and so counts as
        // night.
        val current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return when {
            // Equal start and end means an empty window, never night.
            start == end -> false
            start < end -> current in start until end   // same-day window, e.g. 10:00 - 18:00
            else -> current >= start || current < end   // wraps midnight, e.g. 23:00 - 07:00
        }
    }

    /** Milliseconds from now until the night window next starts or ends. */
    fun msUntilNextChange(context: Context): Long {
        val now = Calendar.getInstance()
        // Both candidates lie strictly after now, so the result is positive; at 22:00 with the
        // defaults the start is one hour away, giving 3,600,000 ms.
        val next = minOf(
            nextAt(now, nightStart(context)),
            nextAt(now, nightEnd(context)),
        )
        return next - now.timeInMillis
    }

    /** Arms an alarm for the next end of the night window, replacing any pending one. */
    fun scheduleWakeUp(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and explicit intent identify one PendingIntent, so cancel removes
        // the alarm armed by any earlier call.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, WakeUpReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        alarmManager.cancel(pendingIntent)
        // Returns after cancelling, so turning night mode off or emptying the window leaves no
        // alarm pending.
        if (nightMode(context) == NightMode.OFF || nightStart(context) == nightEnd(context)) return

        // Only the end of the night is armed; no alarm is set for its start.
        val triggerAt = nextAt(Calendar.getInstance(), nightEnd(context))
        when {
            // Exact alarms need the user's permission on Android 12+.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms() ->
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            // Without the exact-alarm permission, the branch above uses an inexact alarm that
            // still fires while the device is idle.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            else ->
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    /**
     * Works on a copy so the caller's Calendar is left unchanged; at 08:00 with 420 it returns
     * 07:00 the next day.
     */
    private fun nextAt(now: Calendar, minuteOfDay: Int): Long {
        val at = now.clone() as Calendar
        at.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        at.set(Calendar.MINUTE, minuteOfDay % 60)
        at.set(Calendar.SECOND, 0)
        at.set(Calendar.MILLISECOND, 0)
        // Uses <=, so a time equal to now rolls to the next day, and add carries over into the
        // month and year.
        if (at.timeInMillis <= now.timeInMillis) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }

    /** Starts the frame activity, reusing a running one. */
    fun openFrame(context: Context) = context.startActivity(
        Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP +
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        ),
    )

    /** Called from inside the frame activity to actually show over the lock screen. */
    fun showOverLockScreen(activity: Activity) {
        // API 27 and later use the activity method; older releases use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        // requestDismissKeyguard needs API 26; earlier releases fall back to
        // FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a non-secure keyguard is dismissed; a secure one stays in place.
            val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (keyguard.isKeyguardLocked && !keyguard.isKeyguardSecure) {
                keyguard.requestDismissKeyguard(activity, null)
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }
}
