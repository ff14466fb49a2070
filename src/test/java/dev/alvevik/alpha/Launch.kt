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
 * The program's start (README): opens the launcher activity as Android does, with an optional
 * deep link (-Dlink=...) and string extras (-Dextras=key=value,...), follows the activities it
 * starts and writes the window to target/launch/screen.png and its views to views.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        val context = Screens.context
        val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        System.getProperty("link")?.takeIf(String::isNotBlank)?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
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
