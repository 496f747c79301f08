/*
 * Carries a user's profile, which here is just the mobile number.
 */
package com.example.data.model

data class UserProfileModel(val mobile: String)
