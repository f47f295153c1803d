/*
 * Shows every photo of the album, hidden ones too (dimmed), as a grid of thumbnails loaded off the
 * main thread. A tap opens the photo's PhotoSheet and the grid is rebuilt when the sheet changes
 * it. A long press starts a selection; while photos are selected, the toolbar's action opens
 * PhotoInfoDialog for all of them at once.
 */
package com.norralix.daliphotoframe

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.util.concurrent.Executors

/** The album as thumbnails. */
class MyPhotosActivity : FrameScreenActivity() {

    private val main = Handler(Looper.getMainLooper())
    private val loader = Executors.newFixedThreadPool(2)
    private var photos: List<Uri> = emptyList()
    private var marks: Map<String, PhotoMark> = emptyMap()
    private val selected = LinkedHashSet<Uri>()
    private lateinit var grid: RecyclerView
    private lateinit var infoAction: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreen(R.layout.activity_my_photos, R.id.my_photos_root)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        infoAction = toolbar.menu.add(R.string.photo_info_title).setIcon(R.drawable.ic_event).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                PhotoInfoDialog(this@MyPhotosActivity, selected.toList(), { clearSelection() }).show()
                true
            }
        }
        grid = findViewById(R.id.my_photos_grid)
        grid.layoutManager = GridLayoutManager(this, COLUMNS)
        grid.adapter = Adapter()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        loader.shutdownNow()
        super.onDestroy()
    }

    private fun refresh() {
        photos = PhotoLibrary.photos(this)
        marks = PhotoMarks.all(this)
        selected.retainAll(photos.toSet())
        findViewById<TextView>(R.id.my_photos_empty).visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
        updateSelection()
        @Suppress("NotifyDataSetChanged")
        grid.adapter?.notifyDataSetChanged()
    }

    private fun clearSelection() {
        selected.clear()
        refresh()
    }

    private fun updateSelection() {
        infoAction.isVisible = selected.isNotEmpty()
        findViewById<MaterialToolbar>(R.id.toolbar).subtitle = if (selected.isEmpty()) null
        else resources.getQuantityString(R.plurals.my_photos_selected, selected.size, selected.size)
    }

    private fun toggle(uri: Uri) {
        if (!selected.remove(uri)) selected += uri
        updateSelection()
        grid.adapter?.notifyItemChanged(photos.indexOf(uri))
    }

    private inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.photo_thumb)
        val check: View = view.findViewById(R.id.photo_check)
        var uri: Uri? = null
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val uri = photos[position]
            holder.uri = uri
            holder.thumb.setImageDrawable(null)
            holder.thumb.alpha = if (marks[uri.toString()] == PhotoMark.HIDDEN) HIDDEN_ALPHA else 1f
            holder.check.visibility = if (uri in selected) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // While selecting, a tap adds or removes; otherwise it opens the photo's sheet.
                if (selected.isNotEmpty()) toggle(uri) else openSheet(uri)
            }
            holder.itemView.setOnLongClickListener { toggle(uri); true }
            val px = resources.displayMetrics.widthPixels / COLUMNS
            val app = applicationContext
            loader.execute {
                val bitmap = PhotoLibrary.loadThumbnail(app, uri, px)
                // The holder may have been bound to another photo meanwhile.
                main.post { if (holder.uri == uri && bitmap != null) holder.thumb.setImageBitmap(bitmap) }
            }
        }
    }

    private fun openSheet(uri: Uri) {
        PhotoSheet(this, uri, false) { _, _ -> refresh() }.apply {
            onInfoChanged = { refresh() }
        }.show()
    }

    private companion object {
        const val COLUMNS = 4
        const val HIDDEN_ALPHA = 0.35f
    }
}
