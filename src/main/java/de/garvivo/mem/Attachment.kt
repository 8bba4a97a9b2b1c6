/*
 * Turns picked document URIs into Attachment records and opens them in an external viewer.
 * AttachmentEditor launches the system multi-document picker, converts each result through
 * createAttachment, and hands the merged list back through its callback, so the caller owns the
 * list state. AttachmentLinks shows the same entries as read-only tappable names. Failures when
 * keeping the read grant or starting a viewer are silently ignored.
 */
package de.garvivo.mem

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The uri is kept as a string and rebuilt with Uri.parse when opened; data-class equality covers
 * all three fields.
 */
data class Attachment(val uri: String, val name: String, val mimeType: String?)

fun createAttachment(context: Context, uri: Uri): Attachment {
    /**
     * takePersistableUriPermission throws when the provider offers no persistable grant; the error
     * is ignored and the attachment is still created.
     */
    runCatching {
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    /**
     * The name is the provider's display name, else the URI's last path segment, else the fixed
     * text "Anhang".
     */
    val displayName = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        ?: uri.lastPathSegment
        ?: "Anhang"

    return Attachment(
        uri = uri.toString(),
        name = displayName,
        mimeType = context.contentResolver.getType(uri),
    )
}

fun openAttachment(context: Context, attachment: Attachment) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(attachment.uri), attachment.mimeType ?: "*/*")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // startActivity throws when no app handles the intent; the tap then does nothing.
    runCatching {
        context.startActivity(intent)
    }
}

@Composable
fun AttachmentEditor(
    attachments: List<Attachment>,
    onAttachmentsChange: (List<Attachment>) -> Unit,
) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        onAttachmentsChange((attachments + uris.map { createAttachment(context, it) }).distinctBy { it.uri })
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedButton(onClick = { picker.launch(arrayOf("image/*", "application/pdf", "text/*", "application/*")) }) {
            Text("Anhang hinzufügen")
        }
        attachments.forEach { attachment ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "📎 ${attachment.name}",
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { openAttachment(context, attachment) },
                )
                // List minus drops only the first equal element, and the callback receives the new
                // list.
                TextButton(onClick = { onAttachmentsChange(attachments - attachment) }) {
                    Text("Entfernen")
                }
            }
        }
    }
}

@Composable
fun AttachmentLinks(attachments: List<Attachment>) {
    val context = LocalContext.current
    attachments.forEach { attachment ->
        Text(
            text = "📎 ${attachment.name}",
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable { openAttachment(context, attachment) },
        )
    }
}
