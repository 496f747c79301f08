/*
 * JSON body with one string field, message, using a Moshi-generated adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatSendRequest(val message: String)
