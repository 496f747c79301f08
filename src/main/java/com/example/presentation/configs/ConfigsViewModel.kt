/*
 * Exposes the configs use case's results as a read-only state flow. The flow starts at Loading and
 * is replaced by each value the use case emits. Loading begins as soon as the view model is
 * constructed.
 */
package com.example.presentation.configs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.ApiResult
import com.example.data.model.ConfigModel
import com.example.di.DependenciesProvider
import com.example.domain.usecase.GetConfigsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConfigsViewModel : ViewModel() {

    private val getConfigsUseCase: GetConfigsUseCase = DependenciesProvider.getConfigsUseCase

    private val _uiState = MutableStateFlow<ApiResult<List<ConfigModel>>>(ApiResult.Loading)
    val uiState: StateFlow<ApiResult<List<ConfigModel>>> = _uiState.asStateFlow()

    init {
        loadConfigs()
    }

    /**
     * Collection runs in viewModelScope, so it is cancelled when the view model is cleared;
     * calling this again starts another collector.
     */
    fun loadConfigs() {
        viewModelScope.launch {
            getConfigsUseCase().collect { result ->
                _uiState.value = result
            }
        }
    }
}
