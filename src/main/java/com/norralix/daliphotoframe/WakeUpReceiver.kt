/*
 * Fired by the alarm that ScreenSchedule.scheduleWakeUp arms for the end of the night, and by the
 * system after boot. Either way it brings the frame back when the app may start it by itself, and
 * arms the next wake-up.
 */
package com.norralix.daliphotoframe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Opens the frame at the end of the night, and after boot when start on boot is on. */
class WakeUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val boot = intent.action == Intent.ACTION_BOOT_COMPLETED
        if ((!boot || ScreenSchedule.startOnBoot(context)) && ScreenSchedule.canStartByItself(context)) {
            ScreenSchedule.openFrame(context)
        }
        // An alarm fires once, and a reboot forgets every alarm: either way the next one is armed.
        ScreenSchedule.scheduleWakeUp(context)
    }
}
