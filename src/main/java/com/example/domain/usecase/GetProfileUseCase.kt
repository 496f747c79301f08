/*
 * Provides the user's profile by returning the repository's profile flow as a callable use case.
 */
package com.example.domain.usecase

import com.example.core.ApiResult
import com.example.data.model.UserProfileModel
import com.example.data.repository.CdnsAuthRepository
import kotlinx.coroutines.flow.Flow

class GetProfileUseCase(private val repository: CdnsAuthRepository) {
    /**
     * The flow's ApiResult carries loading, success or error states decided by the repository.
     */
    operator fun invoke(): Flow<ApiResult<UserProfileModel>> = repository.getProfile()
}
