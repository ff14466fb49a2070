/*
 * A bottom sheet for choosing an attachment. It has two actions, Gallery and File, that close the
 * sheet and hand off to callbacks, a prompt to grant media access, and a three-column grid of up
 * to 120 recent photos and videos from MediaStore. refresh() checks permission, then reads both
 * collections on a two-thread pool, merges them newest first and posts the list to the UI thread
 * into the shared tiles list the adapter reads. Each tile loads its thumbnail on the same pool
 * into an LRU cache. Dismissing the sheet shuts the pool down, and every UI-thread callback checks
 * that state first so late results are dropped.
 */
package dev.alvevik.alpha

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.min

internal class AttachmentSheet(
    private val activity: Activity,
    private val onSelect: (Uri) -> Unit,
    private val browse: () -> Unit,
    private val file: () -> Unit,
    private val contentRoot: LinearLayout = LinearLayout(activity)
) : AlvevikSheet(
    activity,
    contentRoot,
    scrollTarget = { contentRoot.findViewWithTag<View>("attachment-grid") }
) {

    // date holds MediaStore DATE_ADDED. id is the row id within its own collection; it breaks ties
    // in ordering and drives thumbnail lookup before Android Q.
    private data class Media(
        val uri: Uri,
        val id: Long,
        val date: Long,
        val video: Boolean,
        val name: String
    )

    // Two threads shared by the listing query and every thumbnail load, so a slow list read can
    // hold up tiles.
    private val worker = Executors.newFixedThreadPool(2)
    // LruCache counts entries here, not bytes, because sizeOf is not overridden, so at most 36
    // bitmaps are kept.
    private val cache = LruCache<Uri, Bitmap>(36)
    // Changed only on the UI thread, inside the runOnUiThread block in refresh, so the adapter
    // never sees a half-filled list.
    private val tiles = mutableListOf<Media>()
    private var load: Future<*>? = null
    private val grid = GridView(activity)
    private val status = TextView(activity)
    private val access = TextView(activity)
    private val textColor = AlvevikPalette.text
    // Example: a 1080px-wide screen at density 3 gives min(360, 432) = 360px. It sets both the
    // tile height and the requested thumbnail size.
    private val tileSize = min(activity.resources.displayMetrics.widthPixels / 3, dp(144))

    init {
        AlvevikSurfaces.prepareBody(contentRoot)
        val actions = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            addAction(this, "gallery", "Gallery", true) {
                dismiss()
                browse()
            }
            addAction(this, "file", "File", false) {
                dismiss()
                file()
            }
        }
        contentRoot.addView(actions)

        status.apply {
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setPadding(dp(12), dp(24), dp(12), dp(12))
        }
        contentRoot.addView(status)

        access.apply {
            text = "Allow gallery access"
            gravity = Gravity.CENTER
            setTextColor(AlvevikPalette.accent)
            isFocusable = true
            setOnClickListener {
                activity.requestPermissions(permissions(), REQUEST_ACCESS)
            }
        }
        contentRoot.addView(access, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))

        grid.apply {
            tag = "attachment-grid"
            numColumns = 3
            horizontalSpacing = dp(2)
            verticalSpacing = dp(2)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            adapter = TileAdapter()
            contentDescription = "Recent photos and videos"
            // position indexes tiles directly, which holds because getCount and getItem read the
            // same list.
            setOnItemClickListener { _, _, position, _ ->
                val uri = tiles[position].uri
                dismiss()
                onSelect(uri)
            }
        }
        // Example at 2400px height and density 3: min(1380, min(1200, 1920 − 432)) = 1200, then
        // the floor of 288 leaves 1200.
        contentRoot.addView(
            grid,
            LinearLayout.LayoutParams(
                MATCH_PARENT,
                min(
                    dp(460),
                    min(
                        activity.resources.displayMetrics.heightPixels / 2,
                        (activity.resources.displayMetrics.heightPixels * 0.80f).toInt() - dp(144)
                    )
                ).coerceAtLeast(dp(96))
            )
        )
        // After this the pool is shut down for good. refresh returns early and getView stops
        // starting loads, so a dismissed sheet never reloads.
        setOnDismissListener {
            worker.shutdownNow()
            cache.evictAll()
        }
        refresh()
    }

    // The whole row segment is the click and focus target. The inner icon button is made
    // non-clickable and hidden from accessibility so taps and spoken labels go to the parent, and
    // weight 1 splits the row evenly between actions.
    private fun addAction(
        actions: LinearLayout,
        icon: String,
        label: String,
        selected: Boolean,
        callback: () -> Unit
    ) {
        val choice = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            background = RippleDrawable(
                ColorStateList.valueOf(AlvevikPalette.pressed),
                null,
                AlvevikSurfaces.shape(activity, Color.WHITE, 12)
            )
            contentDescription = label
            isFocusable = true
            setOnClickListener { callback() }
            addView(
                AlvevikIconButton(activity, icon, label).apply {
                    isClickable = false
                    isFocusable = false
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(40), dp(44))
            )
            addView(TextView(activity).apply {
                text = label
                setTextColor(if (selected) AlvevikPalette.accent else textColor)
                textSize = 15f
            })
        }
        actions.addView(choice, LinearLayout.LayoutParams(0, dp(48), 1f))
    }

    // This can be called again, for example after a REQUEST_ACCESS result. It cancels any listing
    // still running and hides the grid until new results arrive.
    fun refresh() {
        load?.cancel(true)
        // Any one granted media permission is enough to list recent items.
        val allowed = permissions().any { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        grid.visibility = View.GONE
        status.visibility = View.VISIBLE
        access.visibility = if (allowed) View.GONE else View.VISIBLE
        status.text = if (allowed) {
            "Loading recent media…"
        } else {
            "Allow access to preview recent photos and videos here, or tap Gallery to browse."
        }
        // With no permission the prompt stays visible and nothing is queried.
        if (!allowed || worker.isShutdown) return

        // Each collection returns at most MAX_RECENT rows. Merging by date then id and taking
        // MAX_RECENT again yields the overall newest 120, for example 120 photos plus 80 videos
        // giving 120.
        load = worker.submit {
            val photos = readMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, video = false)
            val videos = readMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video = true)
            val media = (photos + videos)
                .sortedWith(compareByDescending<Media> { it.date }.thenByDescending { it.id })
                .take(MAX_RECENT)
            activity.runOnUiThread {
                // Drops the result if the sheet was dismissed while the query ran.
                if (worker.isShutdown) return@runOnUiThread
                tiles.clear()
                tiles += media
                (grid.adapter as BaseAdapter).notifyDataSetChanged()
                if (media.isEmpty()) {
                    status.text = "No recent media available. Tap Gallery to browse."
                } else {
                    status.visibility = View.GONE
                    grid.visibility = View.VISIBLE
                }
            }
        }
    }

    // Any exception or null cursor becomes an empty list, which shows the no-media message. Column
    // indexes 0, 1 and 2 follow the projection order.
    private fun readMedia(collection: Uri, video: Boolean): List<Media> =
        runCatching {
            activity.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME),
                null,
                null,
                "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
            )?.use { cursor ->
                buildList {
                    while (size < MAX_RECENT && cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        add(Media(
                            ContentUris.withAppendedId(collection, id),
                            id,
                            cursor.getLong(1),
                            video,
                            cursor.getString(2).orEmpty()
                        ))
                    }
                }
            }
        }.getOrNull().orEmpty()

    // On Q and later the resolver scales to a tileSize square. Older versions look up the
    // MINI_KIND thumbnail by row id in the matching collection, which is why Media keeps video and
    // id.
    @Throws(IOException::class)
    private fun thumbnail(media: Media): Bitmap? {
        val resolver = activity.contentResolver
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.loadThumbnail(media.uri, Size(tileSize, tileSize), null)
        } else if (media.video) {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(resolver, media.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(resolver, media.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        }
    }

    // The result is truncated: 27 at density 2.625 is 70.875, giving 70.
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private inner class TileAdapter : BaseAdapter() {
        override fun getCount(): Int = tiles.size
        override fun getItem(position: Int): Media = tiles[position]
        // The id is the position, so ids are not stable across refreshes.
        override fun getItemId(position: Int): Long = position.toLong()

        // Tiles are recycled. Any load still pending for the previous item is cancelled, and the
        // tag records which uri the tile shows now.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val tile = convertView as? Tile ?: Tile()
            val media = getItem(position)
            tile.request?.cancel(true)
            tile.tag = media.uri
            tile.contentDescription = "${if (media.video) "Video" else "Photo"} ${media.name}"
            tile.badge.visibility = if (media.video) View.VISIBLE else View.GONE
            val thumbnail = cache[media.uri]
            // A null here clears a recycled tile's old image until its own thumbnail arrives.
            tile.image.setImageBitmap(thumbnail)
            if (thumbnail == null && !worker.isShutdown) {
                tile.request = worker.submit {
                    // On failure or a null bitmap nothing is cached, so the tile stays blank and
                    // the next getView for it retries.
                    val bitmap = runCatching { thumbnail(media) }.getOrNull() ?: return@submit
                    activity.runOnUiThread {
                        if (!worker.isShutdown) {
                            cache.put(media.uri, bitmap)
                            // The tile may have been recycled for another item meanwhile.
                            if (tile.tag == media.uri) tile.image.setImageBitmap(bitmap)
                        }
                    }
                }
            }
            return tile
        }
    }

    // One grid cell: a center-cropped image with a play badge in the bottom end corner, shown only
    // for videos.
    private inner class Tile : FrameLayout(activity) {
        val image = ImageView(activity)
        val badge = TextView(activity)
        var request: Future<*>? = null

        init {
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            badge.apply {
                text = "▶"
                gravity = Gravity.CENTER
                setTextColor(textColor)
                setBackgroundColor(0x99000000.toInt())
            }
            // Width fills the stretched column and height is tileSize, so on narrow screens cells
            // come out close to square.
            layoutParams = AbsListView.LayoutParams(MATCH_PARENT, tileSize)
            setBackgroundColor(AlvevikPalette.raised)
            addView(image, LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(badge, LayoutParams(dp(27), dp(24), Gravity.BOTTOM or Gravity.END))
        }
    }

    companion object {
        /**
         * Passed to requestPermissions; the activity's result handler must match this code to call
         * refresh again.
         */
        const val REQUEST_ACCESS = 5
        private const val MAX_RECENT = 120

        /**
         * On API 34 and later, READ_MEDIA_VISUAL_USER_SELECTED counts, so partial photo access
         * still lists the items the user chose, since refresh needs only one grant.
         */
        private fun permissions(): Array<String> =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
    }
}
