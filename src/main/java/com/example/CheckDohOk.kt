/*
 * Runs a DoH test query against the selected server's URL; a null dohUrl throws.
 */
package com.example

import androidx.compose.runtime.State

suspend fun checkDohOk(
    selectedServer: State<CdnsServer>
): Boolean {
    return CdnsVpnManager.testDohQuery(selectedServer.value.dohUrl!!)
}
