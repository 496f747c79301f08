/*
 * Converts ChatSendRequest to and from a JSON object with one required string key, message.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ChatSendRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatSendRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ChatSendRequest").append(')') }

  /**
   * Unknown keys are skipped, and the result is built only after the whole object is consumed.
   */
  override fun fromJson(reader: JsonReader): ChatSendRequest {
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // An explicit null for message throws here, while an absent key is caught after endObject
        // by the missing-property check.
        0 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    if (message == null) {
      throw Util.missingProperty("message", "message", reader)
    }
    return ChatSendRequest(
        message = message
    )
  }

  override fun toJson(writer: JsonWriter, value: ChatSendRequest?) {
    // Writing a null request throws instead of emitting a JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
