// Stand-in for Tella's vault library (com.hzontal.tella_vault), which no registry here serves:
// only the members that DiamondVaultStore calls.
package com.hzontal.tella_vault

import java.io.File

open class BaseVault(protected val config: Config) {
    class Config {
        /** The folder that holds the vault's encrypted files. */
        lateinit var root: File
    }
}
