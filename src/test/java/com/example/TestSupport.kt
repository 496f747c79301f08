package com.example

import android.content.Context
import com.example.core.ApiResult
import com.example.di.DependenciesProvider
import java.io.File
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking

/** Where stubs/start.sh leaves its files (the SMS outbox among them). */
val stubsRunDir = File(System.getProperty("stubs.dir", "target/stubs"))

/** Points the app's stored server list at the DNS stand-ins, as a run does before launch. */
fun seedStandInServers(context: Context) {
    val json = File("stubs/data/servers.json").readText()
    context.getSharedPreferences(CdnsVpnManager.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(CdnsVpnManager.KEY_SERVERS, json).commit()
}

/** The last code the backend stand-in sent by SMS to this number. */
fun smsTextFor(mobile: String): String = File(stubsRunDir, "sms/$mobile.txt").readText()

/** The code in that SMS. */
fun codeFor(mobile: String) = Regex("\\d{5}").find(smsTextFor(mobile))!!.value

/** Logs in through the backend stand-in as a person would: request a code, read the SMS, verify. */
fun loginThroughStandIn(context: Context, mobile: String): String = runBlocking {
    DependenciesProvider.init(context)
    val repository = DependenciesProvider.authRepository
    repository.requestOtp(mobile).last()
    (repository.verifyOtp(mobile, codeFor(mobile)).last() as ApiResult.Success).data.token
}
