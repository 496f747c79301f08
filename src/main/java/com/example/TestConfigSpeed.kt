/*
 * Suspends while the manager runs a speed test on the config.
 */
package com.example

suspend fun testConfigSpeed(config: V2RayConfig) {
    CdnsVpnManager.testV2RaySpeed(config)
}
