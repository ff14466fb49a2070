/*
 * Shares a user's profile link in three ways: a system share chooser, a clipboard copy confirmed
 * by a toast, or a QR code shown in an AlvevikSheet. Each path builds the link through
 * PendingDestination.profileUrl, so all three carry the same text.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object ProfileSharing {
    fun share(activity: Activity, user: String) {
        // Intent.createChooser makes the system show the app picker each time rather than sending
        // straight to a default handler.
        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, PendingDestination.profileUrl(user)) }
        activity.startActivity(Intent.createChooser(intent, "Share profile"))
    }

    fun copy(activity: Activity, user: String) {
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("alvevik profile", PendingDestination.profileUrl(user)))
        Toast.makeText(activity, "Profile link copied", Toast.LENGTH_SHORT).show()
    }

    fun qr(activity: Activity, user: String) {
        // The matrix is requested at 640 by 640 so that it maps one-to-one onto the bitmap below,
        // and the per-pixel loop paints set modules black and all others white.
        val matrix = QRCodeWriter().encode(PendingDestination.profileUrl(user), BarcodeFormat.QR_CODE, 640, 640)
        val bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888)
        repeat(640) { y -> repeat(640) { x -> bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE) } }
        val body = LinearLayout(activity)
        AlvevikSurfaces.prepareBody(body)
        val card = AlvevikSurfaces.card(body)
        card.addView(ImageView(activity).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            setBackgroundColor(Color.WHITE)
            contentDescription = "Profile QR code for @$user"
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        AlvevikSurfaces.text(card, PendingDestination.profileUrl(user), true)
        val scroll = ScrollView(activity).apply { addView(body) }
        val sheet = AlvevikSheet(activity, scroll, "@$user", scrollTarget = { scroll })
        // This action is added after the sheet is built because its handler needs the sheet
        // reference to dismiss it.
        AlvevikSurfaces.action(card, "Close", "close") { sheet.dismiss() }
        // The bitmap is only released once the sheet showing it is gone.
        sheet.setOnDismissListener { bitmap.recycle() }
        sheet.show()
    }
}
