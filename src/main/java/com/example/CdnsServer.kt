/*
 * Describes one server with primary and secondary IPs and an optional DoH URL; it implements
 * Serializable, so every added field must be serializable too.
 */
package com.example

import java.io.Serializable

data class CdnsServer(
    val id: String,
    val nameEn: String,
    val nameFa: String,
    val primaryIp: String,
    val secondaryIp: String,
    val dohUrl: String? = null,
    val providerFa: String,
    val purposeFa: String,
    val isSanctionBypassing: Boolean = true,
    val iconEmoji: String = "🌐"
) : Serializable
