/*
 * Data holder with an integer id and port plus name, host and config strings.
 */
package com.example.data.model

data class MyConnection(val id: Int, val name: String, val host: String, val port: Int, val config: String)
