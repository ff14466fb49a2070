// Host set-up for Robolectric (it picks a class named Test + the manifest's application): puts the
// device stand-ins in place before the app's own start runs.
package dev.alvevik.alpha

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import android.os.Handler
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import java.net.HttpURLConnection
import java.security.Security
import java.security.cert.CertificateFactory
import org.robolectric.Shadows.shadowOf

class TestAlvevikApplication : AlvevikApplication() {
    override fun onCreate() {
        GoogleCredentialStandIn.install(this)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        allowPatch()
        StandInMedia.register()
        standin.StandInMicrophone.quiet = false
        StandInGallery.clear()
        org.robolectric.Robolectric.setupContentProvider(StandInGallery::class.java, android.provider.MediaStore.AUTHORITY)
        releaseSignature()
        // On a device the merged manifest's androidx.startup provider sets up WorkManager; here
        // its test form does (work runs on the caller's thread once its constraints are met).
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        // Each test's application is a new process, but the runtime is a static that outlives it.
        AccountRuntime.shared.clearAccount()
        newUpdaterProcess()
        // Installing other apps is off until the user allows it (Robolectric keeps the last test's answer).
        shadowOf(packageManager).setCanRequestPackageInstalls(false)
        // FirebaseInitProvider's part (options from the google_app_id... strings), then Firebase
        // hands the app its token (FirebaseStandIn).
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        Handler(mainLooper).post { FirebaseStandIn.newToken(this) }
        super.onCreate()
    }

    /**
     * The installed app is signed with the release key that the server stand-in signs update APKs
     * with (stubs/server/start makes it), so UpdatePackage.verify compares like with like.
     */
    private fun releaseSignature() {
        val certificate = File("target/server/updates/release.crt").takeIf { it.isFile } ?: return
        val signature = Signature(certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }.encoded)
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).apply {
            @Suppress("DEPRECATION") signatures = arrayOf(signature)
            signingInfo = SigningInfo(1, listOf(signature), emptyList(), emptyList())
        }
    }

    companion object {
        /** AppUpdater is a process singleton as well; a new process starts without it. */
        fun newUpdaterProcess() = AppUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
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
