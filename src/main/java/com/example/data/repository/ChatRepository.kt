/*
 * Defines the chat contract: messagesFlow streams the message list, while sync and send are
 * suspend calls returning ApiResult.
 */
package com.example.data.repository

import com.example.core.ApiResult
import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow

interface ChatRepository {
    val messagesFlow: Flow<List<ChatMessage>>
    suspend fun syncMessagesFromServer(): ApiResult<Unit>
    suspend fun sendMessage(messageText: String): ApiResult<ChatMessage>
    suspend fun clearHistory()
}
