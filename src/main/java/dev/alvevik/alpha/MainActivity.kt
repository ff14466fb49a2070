package dev.alvevik.alpha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * The launcher. Without a stored account it hands over to the Sign in page; with one it shows
 * the chats.
 */
class MainActivity : ComponentActivity() {
    private var account: Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getSharedPreferences("prototype", MODE_PRIVATE)
        AlvevikPalette.load(prefs)
        setTheme(if (AlvevikPalette.base == AlvevikPalette.Base.LIGHT) R.style.AlvevikRuntimeLight else R.style.AlvevikRuntimeDark)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(AlvevikPalette.screen))
        window.statusBarColor = AlvevikPalette.header
        window.navigationBarColor = AlvevikPalette.screen
        // A store that fails to load counts as no account, as on the Sign in page.
        account = runCatching { AccountStore(this).load(AccountSyncWorker.tls(this)) }.getOrNull()
        if (account == null) {
            startActivity(Intent(this, AccountEntryActivity::class.java))
            finish()
            return
        }
        // A saved sign-in that the server refuses leads back to Sign in with its notice.
        val saved = checkNotNull(account)
        Thread {
            val refused = runCatching { AccountRuntime.shared.backgroundSession(saved); AccountRuntime.shared.connected() }.exceptionOrNull()
            if (refused != null && AccountAuthentication.rejected(refused)) runOnUiThread {
                startActivity(Intent(this, AccountEntryActivity::class.java).putExtra("signInAgain", true))
                finish()
            }
        }.start()
    }
}
