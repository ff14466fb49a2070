// Host set-up for Robolectric (it picks a class named Test + the manifest's application): puts the
// device stand-ins in place before the app's own start runs.
package dev.alvevik.alpha

import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection
import java.security.Security

class TestAlvevikApplication : AlvevikApplication() {
    override fun onCreate() {
        GoogleCredentialStandIn.install(this)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        allowPatch()
        // On a device the merged manifest's androidx.startup provider sets up WorkManager; here
        // its test form does (work runs on the caller's thread once its constraints are met).
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        // Each test's application is a new process, but the runtime is a static that outlives it.
        AccountRuntime.shared.clearAccount()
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
