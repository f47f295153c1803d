/*
 * The screen behind the Google Photos row, also opened by the daliphotoframe://google-photos link
 * that the sign-in's result page offers. It shows the connected account, connects through
 * GoogleAuth.startLogin (only when the app has a client id) and disconnects, and follows
 * GooglePhotosPicker's states while an import runs: the picker link while waiting, n of m while
 * downloading, then what was added or why it failed. It also counts and deletes the saved photos.
 */
package com.norralix.daliphotoframe

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/** Google Photos: the account and the photos imported from it. */
class GooglePhotosActivity : FrameScreenActivity() {

    private lateinit var status: TextView
    private lateinit var state: TextView
    private lateinit var action: Button
    private val onState: (GooglePhotosPicker.State) -> Unit = { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreen(R.layout.activity_google_photos, R.id.google_root)
        status = findViewById(R.id.google_account)
        state = findViewById(R.id.google_state)
        action = findViewById(R.id.google_state_action)
        findViewById<Button>(R.id.google_connect).setOnClickListener { connect() }
        findViewById<Button>(R.id.google_disconnect).setOnClickListener {
            GoogleAuth.disconnect(this)
            refresh()
        }
        findViewById<Button>(R.id.google_choose).setOnClickListener { GooglePhotosPicker.start(this) }
        findViewById<Button>(R.id.google_delete).setOnClickListener {
            confirmDelete(R.string.google_delete, R.string.google_delete_confirm) {
                GooglePhotosPicker.deleteSavedPhotos(this)
                refresh()
            }
        }
        GooglePhotosPicker.addListener(onState)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        GooglePhotosPicker.removeListener(onState)
        super.onDestroy()
    }

    private fun connect() {
        val url = GoogleAuth.startLogin(this) { error ->
            if (!isDestroyed) {
                Toast.makeText(this, error ?: getString(R.string.google_connected), Toast.LENGTH_LONG).show()
                refresh()
            }
        }
        browse(url)
    }

    private fun refresh() {
        val connected = GoogleAuth.isConnected(this)
        status.text = when {
            !connected -> getString(R.string.google_photos_not_connected)
            else -> GoogleAuth.accountEmail(this) ?: getString(R.string.google_connected)
        }
        // Without a client id nobody can sign in, so the button stays off.
        findViewById<View>(R.id.google_connect).isEnabled = GoogleAuth.isConfigured && !connected
        findViewById<View>(R.id.google_disconnect).isEnabled = connected
        findViewById<View>(R.id.google_choose).isEnabled = connected && !GooglePhotosPicker.isBusy
        val saved = GooglePhotosPicker.savedPhotos(this).size
        findViewById<TextView>(R.id.google_count).text =
            resources.getQuantityString(R.plurals.google_saved, saved, saved)
        findViewById<View>(R.id.google_delete).isEnabled = saved > 0
    }

    /** Shows the import's [s]tate, with the one action that fits it. */
    private fun show(s: GooglePhotosPicker.State) {
        val (text, button) = when (s) {
            GooglePhotosPicker.State.Idle -> null to null
            GooglePhotosPicker.State.Starting -> getString(R.string.google_starting) to null
            is GooglePhotosPicker.State.WaitingForPick -> {
                browse(Uri.parse(s.pickerUri))
                getString(R.string.google_waiting) to R.string.cancel
            }
            is GooglePhotosPicker.State.Downloading ->
                getString(R.string.google_downloading, s.done + 1, s.total) to R.string.cancel
            is GooglePhotosPicker.State.Finished -> getString(
                if (s.outOfSpace) R.string.google_finished_full else R.string.google_finished,
                resources.getQuantityString(R.plurals.google_added, s.added, s.added),
            ) to android.R.string.ok
            is GooglePhotosPicker.State.Failed ->
                s.message to if (s.needsLogin) R.string.google_reconnect else android.R.string.ok
        }
        state.visibility = if (text == null) View.GONE else View.VISIBLE
        state.text = text
        action.visibility = if (button == null) View.GONE else View.VISIBLE
        button?.let { action.setText(it) }
        action.setOnClickListener {
            when {
                GooglePhotosPicker.isBusy -> GooglePhotosPicker.cancel()
                button == R.string.google_reconnect -> { GooglePhotosPicker.acknowledge(); connect() }
                else -> GooglePhotosPicker.acknowledge()
            }
        }
        refresh()
    }

    private fun browse(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, uri.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
