package com.jalrirel.music.player.vault

import java.io.IOException

/** An HTTPS import that was refused or failed on the way in. */
class DiamondVaultTransportException(message: String) : IOException(message)
