/*
 * Exposes a user profile load as a state flow, starting it on construction, and runs logout
 * followed by a caller callback, both in the view model's scope.
 */
package com.example.presentation.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.core.ApiResult
import com.example.data.model.UserProfileModel
import com.example.data.repository.CdnsAuthRepository
import com.example.di.DependenciesProvider
import com.example.domain.usecase.GetProfileUseCase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    private val getProfileUseCase: GetProfileUseCase = DependenciesProvider.getProfileUseCase
    private val authRepository: CdnsAuthRepository = DependenciesProvider.authRepository

    /**
     * Starts as Loading, so collectors see a loading state before the use case emits anything.
     */
    private val _uiState = MutableStateFlow<ApiResult<UserProfileModel>>(ApiResult.Loading)
    val uiState: StateFlow<ApiResult<UserProfileModel>> = _uiState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Each result the flow emits replaces the current state.
            getProfileUseCase().collect { result ->
                _uiState.value = result
            }
        }
    }

    fun logout(onSuccess: () -> Unit) {
        viewModelScope.launch {
            authRepository.logoutAndClearSession()
            // Runs only after logoutAndClearSession returns; if that call throws, the callback is
            // skipped.
            onSuccess()
        }
    }
}
