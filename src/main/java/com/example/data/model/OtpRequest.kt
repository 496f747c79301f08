/*
 * Single-field data holder carrying a mobile string.
 */
package com.example.data.model

data class OtpRequest(val mobile: String)
