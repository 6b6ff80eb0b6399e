package com.jalrirel.music.player.vault

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the vault's main key in the app's private, never backed-up storage, so that the same key
 * opens the vault after a restart.
 */
internal class DiamondVaultKeyAdapter(private val context: Context) {
    fun loadOrCreate(): SecretKey {
        val file = File(context.noBackupFilesDir, KEY_FILE)
        val raw = if (file.isFile) {
            file.readBytes()
        } else {
            ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it); file.writeBytes(it) }
        }
        check(raw.size == KEY_BYTES) { "The vault key is damaged." }
        return SecretKeySpec(raw, "AES")
    }

    private companion object {
        const val KEY_FILE = "diamond_vault_main.key"
        const val KEY_BYTES = 32
    }
}
