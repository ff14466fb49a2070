package dev.alvevik.alpha

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): opens the launcher activity as Android does, or the activity an
 * optional deep link (-Dlink=...) leads to, with string extras (-Dextras=key=value,...), follows
 * the activities it starts and writes the window to target/launch/screen.png and its views to
 * views.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        val context = Screens.context
        val link = System.getProperty("link")?.takeIf(String::isNotBlank)
        // A link opens the activity whose intent filter takes it, as a tapped link does on a device.
        val intent = if (link == null) checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.packageName).let {
            it.setClassName(context, checkNotNull(context.packageManager.resolveActivity(it, 0)) { "No activity takes $link" }.activityInfo.name)
        }
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('=').let { value -> value.toBooleanStrictOrNull() ?: value })
        }
        val activity = Screens.follow(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent))
        val folder = File(System.getProperty("launch.out", "target/launch"))
        Screens.capture(activity, folder)
        println("Shown: ${activity.javaClass.simpleName}\n" + Screens.texts(activity).joinToString("\n"))
        println("Window written to ${folder.absolutePath}/screen.png and views.txt")
    }
}
