/*
 * Pairs a mobile number with the one-time code to be checked against it.
 */
package com.example.data.model

data class VerifyOtpRequest(val mobile: String, val otp: String)
