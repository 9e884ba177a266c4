/*
 * Keeps the signed-in session (auth token, wallet address, wallet provider) and an onboarding flag
 * in encrypted shared preferences. saveSession writes the three session values in one edit, and
 * clearSession removes those same three. The onboarding flag is left untouched, so it survives
 * sign-out.
 */
package `fun`.welmetra.app.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {

    /**
     * Property initializers run in declaration order, so this master key exists before prefs uses
     * it.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-SIV, which lets lookups by name still
     * match, and values use AES-256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "welmetra_secure_session",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveSession(token: String, walletAddress: String, provider: String) {
        // apply() updates memory at once and writes to disk later, so getters see the new values
        // immediately.
        prefs.edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putString(KEY_WALLET_ADDRESS, walletAddress)
            .putString(KEY_WALLET_PROVIDER, provider)
            .apply()
    }

    fun getToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    fun getWalletAddress(): String? {
        return prefs.getString(KEY_WALLET_ADDRESS, null)
    }

    fun getWalletProvider(): String {
        // The elvis turns getString's nullable result into a guaranteed non-null provider.
        return prefs.getString(KEY_WALLET_PROVIDER, "phantom") ?: "phantom"
    }

    fun hasSeenOnboarding(): Boolean = prefs.getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone() {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_WALLET_ADDRESS)
            .remove(KEY_WALLET_PROVIDER)
            .apply()
    }

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_WALLET_ADDRESS = "wallet_address"
        private const val KEY_WALLET_PROVIDER = "wallet_provider"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
    }
}
