// Host set-up for Robolectric (it picks a class named Test + the manifest's application): puts the
// device stand-ins in place before the app's own start runs.
package dev.alvevik.alpha

import android.os.Handler
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import java.net.HttpURLConnection
import java.security.Security

class TestAlvevikApplication : AlvevikApplication() {
    override fun onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        allowPatch()
        // What the libraries' merged manifest entries do on a device: WorkManager's start-up
        // initializer (here the test WorkManager: work runs when a test meets its constraints),
        // FirebaseInitProvider (options from the google_app_id... strings), then Firebase hands
        // the app its token (FirebaseStandIn).
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        Handler(mainLooper).post { FirebaseStandIn.newToken(this) }
        super.onCreate()
    }

    /**
     * Android's HttpURLConnection sends PATCH (the account API's profile save); the JDK's refuses
     * it. Its list of accepted methods gets PATCH in place of TRACE, which the app never sends.
     */
    private fun allowPatch() {
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            .get(null) as Array<String>
        methods[methods.indexOf("TRACE").takeIf { it >= 0 } ?: return] = "PATCH"
    }
}
