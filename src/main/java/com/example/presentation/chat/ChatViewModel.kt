/*
 * Holds chat state for the UI. Messages come from the repository's flow, which is shared while
 * observed and kept for five seconds after the last observer leaves. syncMessages pulls from the
 * server and publishes both the outcome and a busy flag. Sending a message writes through the
 * repository and then starts a sync. Clearing history only calls the repository.
 */
package com.example.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.ApiResult
import com.example.data.model.ChatMessage
import com.example.data.repository.ChatRepository
import com.example.di.DependenciesProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * All parameters have defaults, so Kotlin also emits a no-argument constructor, and tests can pass
 * another repository.
 */
class ChatViewModel(
    private val repository: ChatRepository = DependenciesProvider.chatRepository
) : ViewModel() {

    // جریان لیست پیام‌های چت
    val messagesState: StateFlow<List<ChatMessage>> = repository.messagesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as Success(Unit) so no loading or error shows until the first sync sets Loading.
     */
    private val _syncState = MutableStateFlow<ApiResult<Unit>>(ApiResult.Success(Unit))
    val syncState: StateFlow<ApiResult<Unit>> = _syncState.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Syncing begins at construction, so the list may show earlier data before the server copy
     * arrives.
     */
    init {
        // هماهنگی و دریافت دیتای اولیه از سرور به محض ورود
        syncMessages()
    }

    fun syncMessages() {
        // A call made during a running sync returns here and is dropped, not queued.
        if (_isSyncing.value) return
        viewModelScope.launch {
            _isSyncing.value = true
            _syncState.value = ApiResult.Loading
            val res = repository.syncMessagesFromServer()
            // Stores whatever ApiResult the repository returns, so observers see either success or
            // its error.
            _syncState.value = res
            _isSyncing.value = false
        }
    }

    fun sendMessage(text: String) {
        // Blank or whitespace-only text returns before any coroutine starts.
        if (text.isBlank()) return
        viewModelScope.launch {
            // ارسال پیام و سپس همگام‌سازی دوباره
            repository.sendMessage(text)
            // Runs only after sendMessage returns; if a sync is already running, the guard in
            // syncMessages skips this one.
            syncMessages()
        }
    }

    fun clearChatHistory() {
        viewModelScope.launch {
            // messagesState reflects the clearing only as far as the repository's messagesFlow
            // emits it.
            repository.clearHistory()
        }
    }
}
