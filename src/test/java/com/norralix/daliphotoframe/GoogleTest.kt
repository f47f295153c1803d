/*
 * Robolectric tests of Google sign-in and of photo import through the Photos Picker, run against
 * the stub GoogleServers over real HTTP. signIn plays the browser's part in the loopback sign-in
 * and returns the callback's result. Before each test the stubs start with the full scope granted
 * and 4096 MiB of free storage. After each test the picker is acknowledged, because its state is
 * shared across the process. The tests cover sign-in, an import with its dates, an import
 * cancelled in mid-request, a forged state, a refused refresh token, a missing scope and a nearly
 * full frame.
 */
package com.norralix.daliphotoframe

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.norralix.daliphotoframe.stubs.GoogleServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class GoogleTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Two picked photos, landscape and portrait, each paired with its creation time; the second
     * time has milliseconds.
     */
    private val picked = listOf(
        TestPhotos.jpeg(File.createTempFile("google", ".jpg"), 300, 200).readBytes() to "2021-07-04T10:30:00Z",
        TestPhotos.jpeg(File.createTempFile("google", ".jpg"), 200, 300).readBytes() to "2022-12-25T08:00:00.123Z",
    )

    @Before
    fun servers() {
        GoogleServers.start()
        GoogleServers.scopeInsufficient = false
        TestPhotos.storage(freeMiB = 4096)
    }

    /**
     * Clears whatever state the picker was left in, so that no test begins in another test's
     * Finished or Failed state.
     */
    @After
    fun idle() = GooglePhotosPicker.acknowledge()

    /** Signs in as a user would: the browser opens the returned address and follows its redirect. */
    private fun signIn(state: String? = null): String? {
        // "pending" marks that the callback has not run yet, because null is what the callback
        // gives on success.
        var result: String? = "pending"
        val consent = URL(GoogleAuth.startLogin(context) { result = it }.toString()).openConnection() as HttpURLConnection
        // The redirect is not followed automatically, so its Location, the app's loopback address
        // with code and state, can be read and changed first.
        consent.instanceFollowRedirects = false
        var back = consent.getHeaderField("Location")!!
        // Replacing the state value makes the callback receive a state the app never issued.
        if (state != null) back = back.replace(Regex("state=[^&]*"), "state=$state")
        (URL(back).openConnection() as HttpURLConnection).apply { responseCode; disconnect() }
        TestPhotos.waitFor { result != "pending" }
        return result
    }

    @Test
    fun signsInThroughTheLoopbackRedirect() {
        assertNull(signIn())
        assertTrue(GoogleAuth.isConnected(context))
        assertEquals(GoogleServers.email, GoogleAuth.accountEmail(context))
    }

    @Test
    fun importsThePickedPhotosFromTheScreenWithTheirDates() {
        signIn()
        val screen = Robolectric.buildActivity(GooglePhotosActivity::class.java).setup().get()
        assertFalse(screen.findViewById<View>(R.id.google_connect).isEnabled) // no client id in this build
        assertEquals(GoogleServers.email, screen.findViewById<TextView>(R.id.google_account).text)
        screen.findViewById<View>(R.id.google_choose).performClick()
        // Choosing starts a session, and once it waits for a pick the screen has opened the picker
        // address in a browser.
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.WaitingForPick }
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.data.toString().startsWith("https://photos.google.com/picker/"))

        GoogleServers.pick(picked)
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.Finished }
        assertEquals("Done: 2 photos added.", screen.findViewById<TextView>(R.id.google_state).text)
        assertEquals("2 photos from Google Photos", screen.findViewById<TextView>(R.id.google_count).text)
        val dates = GooglePhotosPicker.savedPhotos(context).map { PhotoInfos.get(context, Uri.fromFile(it)).takenAt }
        // 1625394600000 is 2021-07-04T10:30:00Z in milliseconds, and 1671955200000 is
        // 2022-12-25T08:00:00Z, so the .123 fraction does not appear in the saved date.
        assertEquals(setOf(1625394600000L, 1671955200000L), dates.toSet())
    }

    @Test
    fun anImportCancelledDuringARequestNeitherDownloadsNorEndsTheNextOne() {
        signIn()
        val screen = Robolectric.buildActivity(GooglePhotosActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.google_choose).performClick()
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.WaitingForPick }
        // The picker's worker thread is found by name, so that the test can later wait for it to
        // end.
        val first = Thread.getAllStackTraces().keys.single { it.name == "google-photos-picker" }
        synchronized(GoogleServers) { // the servers answer nothing until this block ends
            GoogleServers.pick(picked)
            Thread.sleep(1_500) // past the poll interval: the first import waits on the poll that sees the pick
            // The state action cancels the running import while its request is still held by the
            // stub.
            screen.findViewById<View>(R.id.google_state_action).performClick()
            TestPhotos.waitFor { GooglePhotosPicker.getState() == GooglePhotosPicker.State.Idle }
            // The second import is started before the stubs answer anything, so both imports are
            // in flight at once.
            screen.findViewById<View>(R.id.google_choose).performClick()
        }
        // Once the first thread has ended, no photos are saved: the cancelled import downloaded
        // nothing, and the new one still waits for its own pick.
        TestPhotos.waitFor { !first.isAlive }
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.WaitingForPick }
        assertEquals(0, GooglePhotosPicker.savedPhotos(context).size)
        GoogleServers.pick(picked)
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.Finished }
        assertEquals(GooglePhotosPicker.State.Finished(2), GooglePhotosPicker.getState())
    }

    @Test
    fun aWrongStateOrARefusedRefreshTokenLeavesNoAccount() {
        assertNotNull(signIn(state = "forged"))
        assertFalse(GoogleAuth.isConnected(context))

        signIn()
        GoogleServers.forgetTokens()
        // An expiry of 0 forces accessToken to refresh, which the stub now refuses.
        context.getSharedPreferences("google_auth", 0).edit().putLong("access_expires_at", 0).commit()
        assertTrue(runCatching { GoogleAuth.accessToken(context) }.exceptionOrNull() is GoogleAuth.NotConnectedException)
        assertFalse(GoogleAuth.isConnected(context))
    }

    @Test
    fun aTokenWithoutThePickerScopeAsksToReconnectAndAFullFrameStops() {
        signIn()
        // With the picker scope refused, the import fails with needsLogin and the account is
        // dropped.
        GoogleServers.scopeInsufficient = true
        GooglePhotosPicker.start(context)
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.Failed }
        assertTrue((GooglePhotosPicker.getState() as GooglePhotosPicker.State.Failed).needsLogin)
        assertFalse(GoogleAuth.isConnected(context))

        GooglePhotosPicker.acknowledge()
        GoogleServers.scopeInsufficient = false
        signIn()
        // With only 152 MiB free, the picked photos are not saved: the import finishes with 0
        // photos and outOfSpace set.
        TestPhotos.storage(freeMiB = 152)
        GooglePhotosPicker.start(context)
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.WaitingForPick }
        GoogleServers.pick(picked)
        TestPhotos.waitFor { GooglePhotosPicker.getState() is GooglePhotosPicker.State.Finished }
        assertEquals(GooglePhotosPicker.State.Finished(0, outOfSpace = true), GooglePhotosPicker.getState())
    }
}
