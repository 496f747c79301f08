/*
 * Three-state result of an API call; Error and Loading are typed Nothing, so the out variance lets
 * them stand for any ApiResult<T>.
 */
package com.example.core

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val exception: Throwable, val message: String? = null, val statusCode: Int? = null) : ApiResult<Nothing>
    object Loading : ApiResult<Nothing>
}
