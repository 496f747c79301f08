/*
 * Data holder whose message defaults to null when not given.
 */
package com.example.data.model

data class OtpResponse(val message: String? = null)
