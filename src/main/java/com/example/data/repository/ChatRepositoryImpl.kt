package com.example.data.repository

import android.util.Log
import com.example.core.ApiResult
import com.example.data.database.ChatMessageDao
import com.example.data.model.ChatMessage
import com.example.data.model.ChatSendRequest
import com.example.data.remote.CdnsAuthApiService
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

/**
 * Chat message repository with offline draft sync.
 * Messages are stored locally first with "isSynced = false", then sent to the API
 * and marked as synced once the server responds.
 */
class ChatRepositoryImpl(
    private val chatMessageDao: ChatMessageDao,
    private val apiService: CdnsAuthApiService
) : ChatRepository {

    override val messagesFlow: Flow<List<ChatMessage>>
        get() = chatMessageDao.getAllMessagesFlow()

    override suspend fun sendMessage(messageText: String): ApiResult<ChatMessage> {
        val timestamp = System.currentTimeMillis()
        val seedMessage = ChatMessage(
            sender = "user",
            message = messageText,
            timestamp = timestamp,
            isSynced = false
        )

        // 1. Write locally first so the message is kept even when offline
        val localId = chatMessageDao.insertMessage(seedMessage)
        // The returned message carries the row id from the insert, so callers can match it to the
        // stored record.
        val insertedMessage = seedMessage.copy(localId = localId)

        // On any failure below, the row keeps isSynced = false, so the next syncMessagesFromServer
        // call uploads it again.
        return try {
            // 2. Send the message to the backend
            val response = apiService.sendChatMessage(ChatSendRequest(messageText))
            
            // 3. Mark local record as synced with the server id (or the response's local id as fallback)
            val serverIdStr = response.serverId ?: response.localId.toString()
            chatMessageDao.markMessageSynced(localId, serverIdStr)

            ApiResult.Success(insertedMessage.copy(serverId = serverIdStr, isSynced = true))
        } catch (httpEx: HttpException) {
            val status = httpEx.code()
            Log.e("ChatRepo", "HttpException sending chat message: code $status", httpEx)
            // The HTTP status is passed along so callers can branch on it. The message itself is
            // already saved locally.
            ApiResult.Error(
                httpEx,
                "ارسال به سرور موقتاً ناموفق بود. بصورت آفلاین ذخیره شد (کد خطا: $status)",
                status
            )
        } catch (ioEx: IOException) {
            Log.e("ChatRepo", "Network exception sending chat message - cached offline", ioEx)
            ApiResult.Error(
                ioEx,
                "فقدان ارتباط پیوسته به شبکه. پس از اتصال خودکار ارسال خواهد شد."
            )
        } catch (ex: Exception) {
            Log.e("ChatRepo", "Unhandled exception sending chat message", ex)
            ApiResult.Error(ex, "خطای نامشخص در ثبت پیام: ${ex.localizedMessage}")
        }
    }

    override suspend fun syncMessagesFromServer(): ApiResult<Unit> {
        return try {
            // Step A: Upload drafts that are not yet synced
            val unsynced = chatMessageDao.getUnsyncedMessages()
            for (draft in unsynced) {
                // Each draft gets its own try, so one failed upload does not stop the rest. A
                // failed draft stays unsynced and is retried on the next sync.
                try {
                    val postRef = apiService.sendChatMessage(ChatSendRequest(draft.message))
                    val srvId = postRef.serverId ?: postRef.localId.toString()
                    chatMessageDao.markMessageSynced(draft.localId, srvId)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (ignore: Exception) {
                    Log.w("ChatRepo", "Failed to sync draft message ID: ${draft.localId}", ignore)
                }
            }

            // Step B: Fetch the messages list from the server
            val messages = apiService.getChatMessages()
            // An empty server list skips the insert and leaves local rows untouched.
            if (messages.isNotEmpty()) {
                chatMessageDao.insertMessages(messages)
            }
            ApiResult.Success(Unit)
        } catch (httpEx: HttpException) {
            ApiResult.Error(httpEx, "خطای سرور در همگام‌سازی پیام‌ها (${httpEx.code()})", httpEx.code())
        } catch (ioEx: IOException) {
            ApiResult.Error(ioEx, "عدم دسترسی به اینترنت جهت اتصال به مرکز پشتیبانی.")
        } catch (ex: Exception) {
            ApiResult.Error(ex, "خطا در همگام‌سازی پیام‌ها: ${ex.localizedMessage}")
        }
    }

    override suspend fun clearHistory() {
        chatMessageDao.clearAllMessages()
    }
}
