// Stand-in for Tella's vault library (com.hzontal.tella_vault): only the members that
// DiamondVaultStore calls.
package com.hzontal.tella_vault

/** hash is the lowercase hex SHA-256 of the file's plain bytes. */
class VaultFile internal constructor(val id: String, val hash: String)
