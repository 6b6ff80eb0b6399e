package com.jalrirel.music.player.vault

import com.hzontal.tella_vault.VaultFile

/** One media file in the vault, known by its vault id. */
data class DiamondVaultRecord(val id: String) {
    internal constructor(vaultFile: VaultFile) : this(vaultFile.id)
}
