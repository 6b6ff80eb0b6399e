/*
 * Pairs the chosen outputs with an estimated fee; totalInputSats throws on Long overflow.
 */
package com.dorvotor.bishikiwallet

internal data class SelectedSpend(val utxos: List<SpendableUtxo>, val estimatedFeeSats: Long) {
    val totalInputSats: Long
        get() = utxos.fold(0L) { total, utxo -> Math.addExact(total, utxo.valueSats) }
}
