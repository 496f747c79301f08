/*
 * Collects a flow of connection-list results and applies each one to CdnsVpnManager's stored V2Ray
 * config list. Loading only shows a toast. Success replaces the config list, using an empty list
 * when the account has no connections. An Error with status 401 logs out of both CdnsVpnManager
 * and the auth repository session. forceShowToast gates every toast but never these state changes.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.core.ApiResult
import com.example.data.model.MyConnection
import com.example.di.DependenciesProvider
import kotlinx.coroutines.flow.FlowCollector

class MyConnectionsResultCollector(
    private val forceShowToast: Boolean,
    private val context: Context
) : FlowCollector<ApiResult<List<MyConnection>>> {
    /**
     * Runs once per upstream value, and each Success overwrites the previous config list, so the
     * latest emission wins.
     */
    override suspend fun emit(value: ApiResult<List<MyConnection>>): Unit {
        when (value) {
            is ApiResult.Loading -> {
                if (forceShowToast) {
                    Toast.makeText(context, "در حال بروزرسانی لیست اتصال‌ها...", Toast.LENGTH_SHORT).show()
                }
            }
            is ApiResult.Success -> {
                val conns = value.data
                if (conns.isEmpty()) {
                    // Setting an empty list means configs from an earlier Success do not remain
                    // once the account has no connections.
                    CdnsVpnManager.setV2rayConfigs(emptyList())
                    if (forceShowToast) {
                        Toast.makeText(context, "هیچ اتصال فعالی در حساب شما وجود ندارد.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Each id gets a vip- prefix; e.g. connection 7 on host a.de port 443 becomes
                    // id vip-7, remarks a.de:443, countryCode DE.
                    val configs = conns.map { conn ->
                        V2RayConfig(
                            id = "vip-${conn.id}",
                            name = conn.name,
                            remarks = "${conn.host}:${conn.port}",
                            configUrl = conn.config,
                            // Connections that look German are tagged DE, all others NL
                            countryCode = if (conn.name.contains("آلمان") || conn.host.contains(".de")) "DE" else "NL"
                        )
                    }
                    CdnsVpnManager.setV2rayConfigs(configs)
                    if (forceShowToast) {
                        Toast.makeText(context, "اتصال‌های فعال با موفقیت بروزرسانی شدند.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is ApiResult.Error -> {
                // A 401 clears both sessions whatever forceShowToast is, and shows no toast here;
                // any other error only shows a toast when forced.
                if (value.statusCode == 401) {
                    CdnsVpnManager.logout()
                    DependenciesProvider.authRepository.logoutAndClearSession()
                } else if (forceShowToast) {
                    Toast.makeText(context, "خطا در بروزرسانی: ${value.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
