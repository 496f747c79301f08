/*
 * Collects profile results. A Success marks the user as logged in with CdnsVpnManager, using the
 * profile's mobile number and a fixed label. An Error with status 401 shows a toast and logs out
 * of both CdnsVpnManager and the auth repository.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.core.ApiResult
import com.example.data.model.UserProfileModel
import com.example.di.DependenciesProvider
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileResultCollector(
    private val context: Context
) : FlowCollector<ApiResult<UserProfileModel>> {
    override suspend fun emit(value: ApiResult<UserProfileModel>): Unit {
        when (value) {
            is ApiResult.Success -> {
                val user = value.data
                CdnsVpnManager.setUserLoggedIn(true, user.mobile, "عضو ویژه و طلایی خانواده بزرگ ACME")
            }
            is ApiResult.Error -> {
                // Errors other than 401 are ignored without a toast, as are Loading and any other
                // result.
                if (value.statusCode == 401) {
                    Toast.makeText(context, "نشست کاربری مخدوش گردیده است. مجدداً وارد شوید.", Toast.LENGTH_LONG).show()
                    CdnsVpnManager.logout()
                    DependenciesProvider.authRepository.logoutAndClearSession()
                }
            }
            else -> {
            }
        }
    }
}
