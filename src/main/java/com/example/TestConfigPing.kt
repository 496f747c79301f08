/*
 * Suspends while the manager runs a ping test on the config.
 */
package com.example

suspend fun testConfigPing(config: V2RayConfig) {
    CdnsVpnManager.testV2RayPing(config)
}
