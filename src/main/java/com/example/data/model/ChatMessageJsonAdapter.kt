/*
 * Converts ChatMessage to and from a JSON object keyed by property names. Reading matches each key
 * against a fixed option list, keeps values in locals and clears a bit in a mask for each
 * defaulted property it sees. Writing emits all eight keys in a fixed order. If every defaulted
 * property was read, the constructor is called directly; otherwise a reflective defaults
 * constructor is looked up once, cached and handed the mask.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChatMessageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatMessage>() {
  /**
   * Option indexes 0 to 7 follow this order and are the cases matched in fromJson, so reordering
   * names here means reordering those cases.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("localId", "serverId", "sender",
      "message", "timestamp", "isRead", "isBroadcast", "isSynced")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "localId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "serverId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sender")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isRead")

  /**
   * Volatile makes a constructor cached by one thread visible to others; two threads racing just
   * look it up twice.
   */
  @Volatile
  private var constructorRef: Constructor<ChatMessage>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ChatMessage").append(')') }

  override fun fromJson(reader: JsonReader): ChatMessage {
    // For defaulted properties whose bit stays set in mask0, these starting values are ignored and
    // the constructor's defaults apply, so a missing isSynced becomes true, not false.
    var localId: Long = 0L
    // Starts as all ones, and each bit position matches a constructor parameter position. Reading
    // a property clears its bit, but sender and message have no defaults, so bits 2 and 3 stay
    // set.
    var mask0 = -1
    var serverId: String? = null
    var sender: String? = null
    var message: String? = null
    var timestamp: Long = 0L
    var isRead = false
    var isBroadcast = false
    var isSynced = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // A key outside options yields -1, and both key and value are skipped so the reader
          // stays on the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for a non-null property throws here instead of falling back to
          // the default.
          localId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localId",
              "localId", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          serverId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          sender = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sender", "sender",
              reader)
        }
        3 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
        }
        4 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          isRead = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRead", "isRead",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          isBroadcast = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBroadcast",
              "isBroadcast", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          isSynced = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSynced",
              "isSynced", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // 0xffffff0c is all ones with bits 0, 1, 4, 5, 6 and 7 cleared, meaning all six defaulted
    // properties were read. JSON holding only sender and message leaves mask0 at -1 and takes the
    // reflective branch.
    if (mask0 == 0xffffff0c.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      if (sender == null) {
        throw Util.missingProperty("sender", "sender", reader)
      }
      if (message == null) {
        throw Util.missingProperty("message", "message", reader)
      }
      return ChatMessage(
          localId = localId,
          serverId = serverId,
          sender = sender,
          message = message,
          timestamp = timestamp,
          isRead = isRead,
          isBroadcast = isBroadcast,
          isSynced = isSynced
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ChatMessage> = this.constructorRef ?:
          ChatMessage::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Long::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      if (sender == null) {
        throw Util.missingProperty("sender", "sender", reader)
      }
      if (message == null) {
        throw Util.missingProperty("message", "message", reader)
      }
      // The mask tells the defaults constructor which arguments to replace, and the trailing null
      // fills the marker parameter.
      return localConstructor.newInstance(localId, serverId, sender, message, timestamp,
          isRead, isBroadcast, isSynced, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: ChatMessage?) {
    // Null values are refused, so callers wanting null output must wrap this adapter with
    // nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("localId")
    longAdapter.toJson(writer, value.localId)
    writer.name("serverId")
    nullableStringAdapter.toJson(writer, value.serverId)
    writer.name("sender")
    stringAdapter.toJson(writer, value.sender)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("timestamp")
    longAdapter.toJson(writer, value.timestamp)
    writer.name("isRead")
    booleanAdapter.toJson(writer, value.isRead)
    writer.name("isBroadcast")
    booleanAdapter.toJson(writer, value.isBroadcast)
    writer.name("isSynced")
    booleanAdapter.toJson(writer, value.isSynced)
    writer.endObject()
  }
}
