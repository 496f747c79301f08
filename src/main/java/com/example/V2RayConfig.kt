/*
 * Holds one named configuration referenced by configUrl; countryCode defaults to DE.
 */
package com.example

data class V2RayConfig(
    val id: String,
    val name: String,
    val remarks: String,
    val configUrl: String,
    val countryCode: String = "DE"
)
