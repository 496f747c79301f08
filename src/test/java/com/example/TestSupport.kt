package com.example

import android.content.Context
import java.io.File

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
