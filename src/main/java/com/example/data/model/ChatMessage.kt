/*
 * Defines a chat message row stored in the Room table chat_messages and serialized to JSON through
 * Moshi.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonClass

/**
 * The unique index keeps serverId values distinct, though SQLite lets several rows hold a null
 * serverId.
 */
@JsonClass(generateAdapter = true)
@Entity(tableName = "chat_messages", indices = [Index(value = ["serverId"], unique = true)])
data class ChatMessage(
    @PrimaryKey(autoGenerate = true)
    val localId: Long = 0,
    val serverId: String? = null,
    val sender: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val isBroadcast: Boolean = false,
    val isSynced: Boolean = true
)
