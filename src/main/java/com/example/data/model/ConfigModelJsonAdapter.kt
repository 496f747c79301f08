/*
 * Moshi adapter that converts ConfigModel to and from a JSON object with six string fields,
 * mapping snake_case keys to properties. Reading matches keys against a prebuilt Options table and
 * fills six local nullables. It then builds the model, requiring every field. Writing emits all
 * six fields in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConfigModelJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConfigModel>() {
  /**
   * Each key's index here must match its when branch below: 0 is name, and so on up to 5 for
   * remaining_traffic.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "uuid", "expire_date",
      "status", "traffic_usage", "remaining_traffic")

  /**
   * One String adapter is shared by all six fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ConfigModel").append(')') }

  /**
   * A repeated key overwrites its local, so the last value wins.
   */
  override fun fromJson(reader: JsonReader): ConfigModel {
    var name: String? = null
    var uuid: String? = null
    var expireDate: String? = null
    var status: String? = null
    var trafficUsage: String? = null
    var remainingTraffic: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matched key's index, or -1 when the key is not in options.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped with their values.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null throws here; an absent key fails after the loop.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        2 -> expireDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireDate",
            "expire_date", reader)
        3 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        4 -> trafficUsage = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("trafficUsage", "traffic_usage", reader)
        5 -> remainingTraffic = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("remainingTraffic", "remaining_traffic", reader)
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    // Missing-field checks run only after the whole object has been consumed.
    reader.endObject()
    // Every field is required, since none has a default.
    return ConfigModel(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        expireDate = expireDate ?: throw Util.missingProperty("expireDate", "expire_date", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        trafficUsage = trafficUsage ?: throw Util.missingProperty("trafficUsage", "traffic_usage",
            reader),
        remainingTraffic = remainingTraffic ?: throw Util.missingProperty("remainingTraffic",
            "remaining_traffic", reader)
    )
  }

  /**
   * A null value throws; wrapping the adapter with nullSafe() writes JSON null instead.
   */
  override fun toJson(writer: JsonWriter, value: ConfigModel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in fixed order, for example {"name":"a","uuid":"b",...}, ending with
    // remaining_traffic.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("uuid")
    stringAdapter.toJson(writer, value.uuid)
    writer.name("expire_date")
    stringAdapter.toJson(writer, value.expireDate)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("traffic_usage")
    stringAdapter.toJson(writer, value.trafficUsage)
    writer.name("remaining_traffic")
    stringAdapter.toJson(writer, value.remainingTraffic)
    writer.endObject()
  }
}
