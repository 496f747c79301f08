/*
 * Records one domain lookup's duration and server; id and timestamp default to a random UUID and
 * current epoch millis.
 */
package com.example

import java.util.UUID

data class CdnsLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val domain: String,
    val durationMs: Long,
    val isDoh: Boolean,
    val serverName: String,
    val status: String = "SUCCESS"
)
