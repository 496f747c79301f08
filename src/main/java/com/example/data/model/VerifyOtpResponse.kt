/*
 * Answer to a code check, bundling a token with the user's profile.
 */
package com.example.data.model

data class VerifyOtpResponse(val token: String, val user: UserProfileModel)
