/*
 * Wraps the repository's flow of the user's connections so callers depend on a single-purpose use
 * case.
 */
package com.example.domain.usecase

import com.example.core.ApiResult
import com.example.data.model.MyConnection
import com.example.data.repository.CdnsAuthRepository
import kotlinx.coroutines.flow.Flow

class GetMyConnectionsUseCase(private val repository: CdnsAuthRepository) {
    /**
     * The result is the repository flow itself, not collected or transformed here.
     */
    operator fun invoke(): Flow<ApiResult<List<MyConnection>>> = repository.getMyConnections()
}
