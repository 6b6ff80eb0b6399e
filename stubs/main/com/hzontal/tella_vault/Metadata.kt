// Stand-in for Tella's vault library (com.hzontal.tella_vault): only the members that
// DiamondVaultStore calls. The vault keeps these fields, encrypted, beside each file.
package com.hzontal.tella_vault

import org.json.JSONObject

class Metadata {
    internal val json = JSONObject()

    fun setInternal(internal: Boolean) {
        json.put("internal", internal)
    }

    fun setDataType(dataType: String) {
        json.put("dataType", dataType)
    }

    fun setFileName(fileName: String) {
        json.put("fileName", fileName)
    }
}
