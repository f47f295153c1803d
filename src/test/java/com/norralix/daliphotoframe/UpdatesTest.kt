/*
 * Checks the update flow against a local update site. A published release is offered in a dialog
 * with its English notes. It is installed only after install permission is granted. A package
 * failing its checksum is deleted, and a package URL off the site makes the check throw. An offer
 * is made only once, and not at all with checks off. Each test gives the app 4 GiB free and closes
 * the site afterwards.
 */
package com.norralix.daliphotoframe

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norralix.daliphotoframe.stubs.UpdateSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * 200,000 bytes to publish as the package; the downloaded file is compared with them byte for
     * byte.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    private val notes = mapOf("en" to "Smoother transitions.", "es" to "Transiciones más suaves.")

    @Before
    fun room() = TestPhotos.storage(freeMiB = 4096)

    @After
    fun close() = UpdateSite.close()

    @Test
    fun theFrameOffersANewReleaseAndInstallsItOnceTheUserAllowsIt() {
        UpdateSite.publish(12, "0.8.0", apk, notes)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val frame = controller.get()
        // The frame activity checks for updates when it starts, so the offer dialog appears after
        // background work; its title carries the version and its message carries the English note.
        TestPhotos.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("DaliPhotoFrame 0.8.0 is out", offer.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Smoother transitions.", offer.findViewById<TextView>(android.R.id.message)!!.text)

        // Accepting without install permission sends the user to the unknown-sources setting
        // first.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestPhotos.waitFor { shadowOf(frame).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(frame).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // With permission now granted, returning to the activity continues the install with a
        // content URI for the package cached under cacheDir/updates.
        controller.pause().stop().restart().start().resume()
        val install = shadowOf(frame).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content://com.norralix.daliphotoframe.updates/updates/DaliPhotoFrame-0.8.0.apk", install.dataString)
        assertTrue(File(context.cacheDir, "updates/DaliPhotoFrame-0.8.0.apk").readBytes().contentEquals(apk))
    }

    @Test
    fun aDamagedPackageIsDeletedAndAPackageOffTheSiteIsRefused() {
        // The published checksum does not match the bytes, so the download fails with the checksum
        // message and leaves the updates folder empty.
        UpdateSite.publish(12, "0.8.0", apk, notes, sha256 = "0".repeat(64))
        val release = Updates.check(context)!!
        val failure = runCatching { Updates.download(context, release) {} }.exceptionOrNull()
        assertEquals(context.getString(R.string.update_error_checksum), failure?.message)
        assertTrue(File(context.cacheDir, "updates").listFiles()!!.isEmpty())

        // A package URL on another host makes check throw IllegalArgumentException.
        UpdateSite.publish(13, "0.9.0", apk, notes, apkUrl = "https://elsewhere.example/x.apk")
        assertTrue(runCatching { Updates.check(context) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun aReleaseIsOfferedOnceAndNotAtAllWithChecksOff() {
        UpdateSite.publish(12, "0.8.0", apk, notes)
        val release = Updates.checkIfDue(context)!!
        // shouldNotify remembers the offer: it returns true the first time and false for the same
        // release afterwards.
        assertTrue(Updates.shouldNotify(context, release))
        assertFalse(Updates.shouldNotify(context, release))

        // With checks off, checkIfDue returns null even though a release is published.
        Updates.setEnabled(context, false)
        assertNull(Updates.checkIfDue(context))
    }
}
