/*
 * Builds the intent for the photo folder picker by reusing the standard document-tree picker
 * contract.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Folder picker that asks to open showing internal storage directly.
 */
class OpenFolderShowingStorage : ActivityResultContracts.OpenDocumentTree() {
    /**
     * Keeps the stock intent and its starting folder, and only adds one extra flag.
     */
    override fun createIntent(context: Context, input: Uri?): Intent =
        super.createIntent(context, input).putExtra("android.content.extra.SHOW_ADVANCED", true)
}
