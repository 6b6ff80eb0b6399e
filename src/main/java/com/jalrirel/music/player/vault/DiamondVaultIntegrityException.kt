package com.jalrirel.music.player.vault

import java.io.IOException

/** Imported bytes that do not match the hash that the caller expected. */
class DiamondVaultIntegrityException(message: String) : IOException(message)
