/*
 * Checks where a cold launch of MainActivity ends up. Screens.follow returns the activity the
 * launch settles on. With no stored account it must be the sign-in page. With a signed-in account
 * it stays on MainActivity and records the cutover flag for the current generation.
 */
package dev.alvevik.alpha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherWithoutAccountShowsSignIn() {
        val activity = Screens.follow(Robolectric.buildActivity(MainActivity::class.java))
        assertEquals(AccountEntryActivity::class.java, activity.javaClass)
        val shown = Screens.texts(activity)
        listOf("Sign in", "Continue with Google", "Forgot password?", "Create account").forEach {
            // Each label must be shown, not merely present in the view tree; the message carries
            // all screen texts to help diagnose a failure.
            assertTrue("$it in $shown", Screens.view(activity, it).isShown)
        }
        assertTrue(shown.any { it.startsWith("[Email]") })
    }

    @Test
    fun launcherWithStoredAccountStaysOnChats() {
        Server.signIn(Server.user("start"))
        assertEquals(MainActivity::class.java, Screens.follow(Robolectric.buildActivity(MainActivity::class.java)).javaClass)
        // The key includes PublicDeployment.GENERATION, so a different generation reads as unset
        // and falls back to false.
        assertTrue(Screens.context.getSharedPreferences("prototype", 0).getBoolean("publicCutover:${PublicDeployment.GENERATION}", false))
    }
}
