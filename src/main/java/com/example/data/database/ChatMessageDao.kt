/*
 * Room DAO over chat_messages. It offers a live flow of all rows, a single insert that returns the
 * row id, marking a row synced, listing unsynced rows, a bulk upsert and a full clear.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    /**
     * Rows with equal timestamps are ordered by localId, which keeps the emitted order stable.
     */
    @Query("SELECT * FROM chat_messages ORDER BY timestamp ASC, localId ASC")
    fun getAllMessagesFlow(): Flow<List<ChatMessage>>

    @Insert
    suspend fun insertMessage(message: ChatMessage): Long

    /**
     * For example, markMessageSynced(5, "abc") sets row 5's serverId to "abc" and its isSynced to
     * 1.
     */
    @Query("UPDATE chat_messages SET serverId = :serverId, isSynced = 1 WHERE localId = :localId")
    suspend fun markMessageSynced(localId: Long, serverId: String)

    /**
     * Returns unsynced rows in localId order.
     */
    @Query("SELECT * FROM chat_messages WHERE isSynced = 0 ORDER BY localId ASC")
    suspend fun getUnsyncedMessages(): List<ChatMessage>

    /** serverId is unique, so a message fetched again replaces its row instead of adding a copy. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<ChatMessage>)

    @Query("DELETE FROM chat_messages")
    suspend fun clearAllMessages()
}
