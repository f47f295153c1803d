/*
 * Checks the Wi-Fi upload server through raw HTTP over a local socket. The screen's switch starts
 * the server and shows the link and QR code, and a new link invalidates the old token. The upload
 * page follows Accept-Language. A received photo keeps the date and place sent in its headers.
 * Oversized, non-image, unknown-path, tokenless and out-of-space requests each get their own
 * status code. Native graphics lets the server decode real images. Each test sets free space first
 * and stops the server afterwards.
 */
package com.norralix.daliphotoframe

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.Socket
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder tells a photo from anything else
class WifiTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A 320×240 JPEG, made once per test instance and read into bytes for upload bodies.
     */
    private val photo by lazy { TestPhotos.jpeg(File.createTempFile("phone", ".jpg"), 320, 240).readBytes() }

    @Before
    fun room() = TestPhotos.storage(freeMiB = 4096)

    @After
    fun stop() = WifiPhotoServer.stop()

    /** One raw HTTP request to the server on this machine: its status line's code and its body. */
    private fun http(method: String, target: String, body: ByteArray = ByteArray(0),
                     headers: Map<String, String> = mapOf("Content-Length" to "${body.size}")): Pair<Int, String> =
        Socket("127.0.0.1", WifiPhotoServer.port).use { socket ->
            val head = "$method $target HTTP/1.1\r\nHost: frame\r\n" +
                headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } + "\r\n"
            // Writes the head and the body, then flushes; reading to the end of the stream depends
            // on the server closing the connection.
            socket.getOutputStream().apply { write(head.toByteArray()); write(body); flush() }
            val reply = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
            // The status code is the three characters after the first space, so "HTTP/1.1 200 OK"
            // gives 200; the body is everything after the blank line.
            reply.substringAfter(' ').take(3).toInt() to reply.substringAfter("\r\n\r\n")
        }

    /**
     * Read fresh on each use, because a new link changes the token.
     */
    private val key get() = WifiPhotoServer.token(context)

    @Test
    fun theScreenTurnsTheServerOnMakesANewLinkAndCountsArrivals() {
        val screen = Robolectric.buildActivity(WifiUploadActivity::class.java).setup().get()
        val link = screen.findViewById<TextView>(R.id.wifi_link)
        screen.findViewById<MaterialSwitch>(R.id.wifi_switch).isChecked = true
        assertTrue(WifiPhotoServer.isRunning)
        val url = WifiPhotoServer.url(context)
        // With no network, the link shows a message and the QR code is hidden.
        assertEquals(url ?: context.getString(R.string.wifi_no_network), link.text.toString())
        assertEquals(if (url != null) View.VISIBLE else View.GONE, screen.findViewById<View>(R.id.wifi_qr).visibility)

        val before = key
        screen.findViewById<View>(R.id.wifi_new_link).performClick()
        assertNotEquals(before, key)
        // Once a new link is made, the old token gets 403.
        assertEquals(403, http("GET", "/?k=$before").first)

        assertEquals("0 photos received", screen.findViewById<TextView>(R.id.wifi_count).text)
        assertEquals(200, http("POST", "/upload?k=$key", photo).first)
        // The count text changes only after the upload has been handled off the main thread, hence
        // the wait.
        TestPhotos.waitFor { screen.findViewById<TextView>(R.id.wifi_count).text == "1 photo received" }
    }

    @Test
    fun aPhoneGetsThePageAndItsUploadLandsWithDateAndPlace() {
        WifiPhotoServer.setEnabled(context, true)
        // Spanish in Accept-Language gives the Spanish page with the token embedded; without the
        // header the page is in English.
        val (status, page) = http("GET", "/?k=$key", headers = mapOf("Accept-Language" to "es-ES,es;q=0.9"))
        assertEquals(200, status)
        assertTrue(page.contains("Enviar fotos al marco") && page.contains(key))
        assertTrue(http("GET", "/?k=$key").second.contains("Send photos to the frame"))
        val (refused, why) = http("GET", "/")
        assertEquals(403, refused)
        assertTrue(why.contains("scan the QR code"))
        // The space endpoint answers with JSON that has a room field.
        assertTrue(http("GET", "/space?k=$key").second.contains("\"room\""))

        val arrived = ArrayList<Uri>()
        WifiPhotoServer.addListener { arrived += it }
        // The date, latitude and longitude sent as headers are stored with the photo and read back
        // through PhotoInfos.
        val headers = mapOf("Content-Length" to "${photo.size}", "Content-Type" to "image/jpeg",
            "X-Photo-Taken" to "2020:01:02 03:04:05", "X-Photo-Lat" to "42.5", "X-Photo-Lon" to "-8.25")
        assertEquals(200, http("POST", "/upload?k=$key", photo, headers).first)
        TestPhotos.waitFor { arrived.isNotEmpty() }
        val info = PhotoInfos.get(context, arrived.single())
        val taken = Calendar.getInstance().apply { timeInMillis = info.takenAt!! }
        assertEquals(2020, taken.get(Calendar.YEAR))
        assertEquals(42.5, info.lat!!, 1e-4)
        assertEquals(-8.25, info.lon!!, 1e-4)
        assertEquals(arrived.single().path, WifiPhotoServer.savedPhotos(context).single().path)
    }

    @Test
    fun refusesWhatIsTooLargeNotAnImageUnknownOrWithoutRoom() {
        WifiPhotoServer.setEnabled(context, true)
        // A Content-Length of 41 MiB (41 shl 20 bytes) is refused with 413 before any body is
        // sent.
        assertEquals(413, http("POST", "/upload?k=$key", headers = mapOf("Content-Length" to "${41L shl 20}")).first)
        assertEquals(415, http("POST", "/upload?k=$key", "not a photo".toByteArray()).first)
        assertEquals(404, http("GET", "/other?k=$key").first)
        // Without the k parameter, the upload is refused with 403 even though the photo is valid.
        assertEquals(403, http("POST", "/upload", photo).first)
        // With 100 MiB free out of 32 GiB, the same photo gets 507, and none of the refused
        // requests saved anything.
        TestPhotos.storage(freeMiB = 100)
        assertEquals(507, http("POST", "/upload?k=$key", photo).first)
        assertTrue(WifiPhotoServer.savedPhotos(context).isEmpty())
    }
}
