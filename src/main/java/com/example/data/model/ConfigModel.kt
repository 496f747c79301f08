/*
 * Holds a configuration record read from JSON, with snake_case keys mapped onto camelCase
 * properties.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is a non-null String with no default, so each key must be present when reading.
 */
@JsonClass(generateAdapter = true)
data class ConfigModel(
    @Json(name = "name") val name: String,
    @Json(name = "uuid") val uuid: String,
    @Json(name = "expire_date") val expireDate: String,
    @Json(name = "status") val status: String,
    @Json(name = "traffic_usage") val trafficUsage: String,
    @Json(name = "remaining_traffic") val remainingTraffic: String
)
