/*
 * Listens for incoming SMS and passes the first 4 to 6 digit code it finds to a registered
 * SmsListener. startListening stores the listener and registers one receiver for two broadcasts:
 * Play services' SMS-retrieved action and the system's SMS-received action. It then tries to start
 * the Play services retriever by reflection. Retriever messages are always scanned, but raw SMS
 * bodies are scanned only when they contain one of several fixed keywords. extractOtp converts
 * Persian and Arabic-Indic digits to ASCII before matching, and stopListening undoes the
 * registration and clears the listener.
 */
package com.example.core

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import java.util.regex.Pattern

class SmsRetrieverHelper(private val context: Context) {
    /**
     * Non-null while registered; it also guards against registering a second time.
     */
    private var smsReceiver: BroadcastReceiver? = null
    /**
     * Read when a broadcast arrives, so a later startListening call changes the target without
     * registering again.
     */
    private var listener: SmsListener? = null

    interface SmsListener {
        fun onOtpReceived(otp: String)
    }

    companion object {
        private const val TAG = "SmsRetrieverHelper"
        /**
         * These action, extra and permission names are plain strings, so Play services is not
         * needed at compile time.
         */
        private const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
        private const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
        private const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
        private const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
    }

    fun startListening(listener: SmsListener) {
        this.listener = listener
        // A repeated call only swaps the listener; the existing receiver keeps running.
        if (smsReceiver != null) return

        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // One receiver serves both filters, so the action decides which parsing path runs.
                if (intent.action == SMS_RETRIEVED_ACTION) {
                    val extras = intent.extras
                    if (extras != null) {
                        try {
                            // The retriever delivers the full message text as a string extra; a
                            // message with no code is dropped without notice.
                            val smsMessage = extras.getString(EXTRA_SMS_MESSAGE)
                            if (smsMessage != null) {
                                Log.d(TAG, "Received SMS")
                                val otp = extractOtp(smsMessage)
                                if (otp != null) {
                                    this@SmsRetrieverHelper.listener?.onOtpReceived(otp)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error in SMS BroadcastReceiver parsing", e)
                        }
                    }
                } else if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
                    // Fallback: read the raw SMS PDUs directly
                    try {
                        val bundle = intent.extras
                        if (bundle != null) {
                            // Raw PDUs arrive as an array under the pdus key; any other type makes
                            // the safe cast return null, and the intent is then ignored.
                            val pdusObj = bundle.get("pdus") as? Array<Any>
                            if (pdusObj != null) {
                                for (pdu in pdusObj) {
                                    val smsMessage = SmsMessage.createFromPdu(pdu as ByteArray)
                                    val msgBody = smsMessage.messageBody
                                    // Only bodies containing one of these fixed keywords are
                                    // searched, with the two Latin ones matched
                                    // case-insensitively, so unrelated texts with numbers don't
                                    // reach the listener.
                                    if (msgBody != null && (msgBody.contains("CDNS", ignoreCase = true) || msgBody.contains("ctree", ignoreCase = true) ||
                                            msgBody.contains("\u06A9\u062F") || msgBody.contains("\u062A\u0627\u06CC\u06CC\u062F") || msgBody.contains("\u062A\u0623\u06CC\u06CC\u062F") ||
                                            msgBody.contains("\u06A9\u062F \u062A\u0627\u06CC\u06CC\u062F") || msgBody.contains("\u06A9\u062F \u062A\u0623\u06CC\u06CC\u062F"))) {
                                        val otp = extractOtp(msgBody)
                                        if (otp != null) {
                                            this@SmsRetrieverHelper.listener?.onOtpReceived(otp)
                                            // Stops at the first PDU that yields a code, so a
                                            // multi-part message reports at most one.
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Fallback SMS reception processing failed", e)
                    }
                }
            }
        }

        // Each action only from its own sender: Play services for the retriever, the system for raw SMS
        val intentFilter = IntentFilter(SMS_RETRIEVED_ACTION)
        val smsFilter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)

        try {
            // Register
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a runtime receiver must declare whether it is exported; both senders
                // are outside the app, and the permission argument limits who may deliver each
                // action.
                context.registerReceiver(smsReceiver, intentFilter, SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
                context.registerReceiver(smsReceiver, smsFilter, Manifest.permission.BROADCAST_SMS, null, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(smsReceiver, intentFilter, SEND_PERMISSION, null)
                context.registerReceiver(smsReceiver, smsFilter, Manifest.permission.BROADCAST_SMS, null)
            }
            Log.d(TAG, "SMS Retriever registered successfully")

            // Start Google's SmsRetriever client via reflection; without Play services the fallback receiver is used
            try {
                // If the class or either method is missing, the exception is caught below and only
                // the raw SMS path stays active.
                val smsRetrieverClass = Class.forName("com.google.android.gms.auth.api.phone.SmsRetriever")
                val getClientMethod = smsRetrieverClass.getMethod("getClient", Context::class.java)
                val client = getClientMethod.invoke(null, context)
                val startMethod = client.javaClass.getMethod("startSmsRetriever")
                startMethod.invoke(client)
                Log.d(TAG, "Started SMS Retriever Client via Reflection")
            } catch (e: Exception) {
                Log.d(TAG, "Google SmsRetriever client dynamic setup omitted (using fallback receiver): ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register SMS BroadcastReceiver", e)
        }
    }

    fun stopListening() {
        if (smsReceiver != null) {
            try {
                // A single call removes the receiver from both filters because it was registered
                // as one object; on failure the reference is still cleared.
                context.unregisterReceiver(smsReceiver)
                Log.d(TAG, "SMS Retriever unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering SMS Receiver", e)
            }
            smsReceiver = null
        }
        // Cleared even when no receiver was registered, so a late delivery finds no listener to
        // call.
        listener = null
    }

    private fun normalizeDigits(input: String): String {
        val persian = charArrayOf('\u06F0', '\u06F1', '\u06F2', '\u06F3', '\u06F4','\u06F5', '\u06F6', '\u06F7', '\u06F8', '\u06F9')
        val arabic = charArrayOf('\u0660', '\u0661', '\u0662', '\u0663', '\u0664','\u0665', '\u0666', '\u0667', '\u0668', '\u0669')
        var result = input
        for (i in 0..9) {
            // Index i in each table maps to ASCII digit i; for example, the entry at index 7
            // becomes '7'.
            result = result.replace(persian[i], i.toString()[0], ignoreCase = false)
            result = result.replace(arabic[i], i.toString()[0], ignoreCase = false)
        }
        return result
    }

    fun extractOtp(message: String): String? {
        val normalizedInput = normalizeDigits(message)
        // The \b bounds reject longer runs, so 1234567 does not match at all; the first match
        // wins, so "ref 9876, code 5531" returns 9876.
        val pattern = Pattern.compile("(\\b\\d{4,6}\\b)")
        val matcher = pattern.matcher(normalizedInput)
        if (matcher.find()) {
            // Group 0 is the whole match, which here equals the single capture group.
            return matcher.group(0)
        }
        return null
    }
}
