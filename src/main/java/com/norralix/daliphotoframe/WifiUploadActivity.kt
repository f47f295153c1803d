/*
 * The screen behind the Wi-Fi row: a switch turns WifiPhotoServer on and off; while it runs, the
 * link a phone opens is shown as text and as a QR code made with zxing. "New link" replaces the
 * key, so old links stop working. The count of received photos follows each arrival through the
 * server's listener, and "delete" asks before removing them.
 */
package com.norralix.daliphotoframe

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Photos from a phone over Wi-Fi. */
class WifiUploadActivity : FrameScreenActivity() {

    private val onPhoto: (Uri) -> Unit = { refreshCount() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreen(R.layout.activity_wifi_upload, R.id.wifi_root)
        val switch = findViewById<MaterialSwitch>(R.id.wifi_switch)
        switch.isChecked = WifiPhotoServer.isEnabled(this)
        switch.setOnCheckedChangeListener { _, on ->
            WifiPhotoServer.setEnabled(this, on)
            refreshLink()
        }
        findViewById<Button>(R.id.wifi_new_link).setOnClickListener {
            WifiPhotoServer.newToken(this)
            refreshLink()
        }
        findViewById<Button>(R.id.wifi_delete).setOnClickListener {
            confirmDelete(R.string.wifi_delete, R.string.wifi_delete_confirm) {
                WifiPhotoServer.deleteSavedPhotos(this)
                refreshCount()
            }
        }
        WifiPhotoServer.addListener(onPhoto)
        refreshLink()
        refreshCount()
    }

    override fun onDestroy() {
        WifiPhotoServer.removeListener(onPhoto)
        super.onDestroy()
    }

    private fun refreshLink() {
        val on = WifiPhotoServer.isEnabled(this)
        val url = if (on) WifiPhotoServer.url(this) else null
        val link = findViewById<TextView>(R.id.wifi_link)
        val qr = findViewById<ImageView>(R.id.wifi_qr)
        link.text = when {
            !on -> getString(R.string.wifi_off_hint)
            url == null -> getString(R.string.wifi_no_network)
            else -> url
        }
        qr.visibility = if (url != null) View.VISIBLE else View.GONE
        url?.let { qr.setImageBitmap(qrCode(it)) }
        findViewById<View>(R.id.wifi_new_link).isEnabled = on
    }

    private fun refreshCount() {
        val count = WifiPhotoServer.savedPhotos(this).size
        findViewById<TextView>(R.id.wifi_count).text =
            resources.getQuantityString(R.plurals.wifi_received, count, count)
        findViewById<View>(R.id.wifi_delete).isEnabled = count > 0
    }

    /** The QR code of [text], black on white. */
    private fun qrCode(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_PX, QR_PX)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val QR_PX = 512
    }
}
