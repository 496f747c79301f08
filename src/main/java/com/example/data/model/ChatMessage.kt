package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Fields with defaults may be absent from JSON; sender and message are required.
 */
@JsonClass(generateAdapter = true)
data class ChatMessage(
    val localId: Long = 0,
    val serverId: String? = null,
    val sender: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val isBroadcast: Boolean = false,
    val isSynced: Boolean = true
)
