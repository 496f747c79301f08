/*
 * Turns a proxy share-link string into a V2rayTarget holding the protocol, credential, endpoint,
 * TLS flag and optional SNI, transport and path. parse first strips any text after '#' and then
 * chooses a branch by scheme prefix. The vless and trojan branches read the link as a URI: the
 * user info becomes the credential and the query parameters are decoded into fields. The vmess
 * branch decodes a Base64 JSON object and reads its fields by key. Any exception is logged, and it
 * returns null just as an unknown scheme does.
 */
package com.example

import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Immutable result of parse; sniHost, transport and path stay empty strings when the link gives no
 * value for them.
 */
class V2rayTarget(
    val protocol: String, // "VLESS", "Trojan", "VMESS"
    val uuidOrPassword: String,
    val host: String,
    val port: Int,
    val useTls: Boolean,
    val sniHost: String = "",
    val transport: String = "",
    val path: String = ""
) {
    companion object {
        fun parse(url: String): V2rayTarget? {
            try {
                val trimmed = url.trim()

                // Split tag name (everything after #)
                val cleanedUrl = if (trimmed.contains("#")) {
                    trimmed.split("#").first().trim()
                } else {
                    trimmed
                }

                if (cleanedUrl.startsWith("vless://")) {
                    val uri = URI(cleanedUrl)
                    val uuid = uri.userInfo ?: ""
                    val host = uri.host ?: ""
                    val port = if (uri.port != -1) uri.port else 443
                    val query = uri.query ?: ""
                    // TLS is assumed whenever the port is 443, even with no security parameter;
                    // the check is a substring test on the raw query.
                    val tls = query.contains("security=tls") || query.contains("security=reality") || port == 443
                    var sni = ""
                    var transport = ""
                    var path = ""

                    if (query.isNotEmpty()) {
                        val params = query.split("&")
                        for (p in params) {
                            // limit = 2 keeps any later '=' inside the value, so path=/a=b gives
                            // key path and value /a=b.
                            val parts = p.split("=", limit = 2)
                            if (parts.isNotEmpty()) {
                                val k = parts[0].trim().lowercase()
                                val vRaw = if (parts.size > 1) parts[1] else ""
                                // A value that fails to decode, such as one with a stray '%', is
                                // kept raw instead of aborting the whole parse.
                                val v = try { URLDecoder.decode(vRaw, "UTF-8") } catch(e: Exception) { vRaw }
                                // Keys are lowercased, so SNI= and sni= both match; unknown keys
                                // are ignored and a repeated key keeps its last value.
                                when (k) {
                                    "sni" -> sni = v
                                    "type" -> transport = v
                                    "path" -> path = v
                                }
                            }
                        }
                    }
                    return V2rayTarget("VLESS", uuid, host, port, tls, sni, transport, path)
                }
                else if (cleanedUrl.startsWith("trojan://")) {
                    val uri = URI(cleanedUrl)
                    val pass = uri.userInfo ?: ""
                    val host = uri.host ?: ""
                    val port = if (uri.port != -1) uri.port else 443
                    val query = uri.query ?: ""
                    // Unlike the vless branch, security=reality does not turn TLS on here.
                    val tls = query.contains("security=tls") || port == 443
                    var sni = ""
                    var transport = ""
                    var path = ""

                    if (query.isNotEmpty()) {
                        val params = query.split("&")
                        for (p in params) {
                            val parts = p.split("=", limit = 2)
                            if (parts.isNotEmpty()) {
                                val k = parts[0].trim().lowercase()
                                val vRaw = if (parts.size > 1) parts[1] else ""
                                val v = try { URLDecoder.decode(vRaw, "UTF-8") } catch(e: Exception) { vRaw }
                                when (k) {
                                    "sni" -> sni = v
                                    "type" -> transport = v
                                    "path" -> path = v
                                }
                            }
                        }
                    }
                    return V2rayTarget("Trojan", pass, host, port, tls, sni, transport, path)
                }
                else if (trimmed.startsWith("vmess://")) {
                    // Drops the 8-character scheme prefix and any fragment before Base64 decoding.
                    val b64 = trimmed.substring(8).split("#").firstOrNull()?.trim() ?: ""
                    val decoded = Base64.decode(b64, Base64.DEFAULT)
                    val decodedStr = String(decoded, Charsets.UTF_8)
                    val json = JSONObject(decodedStr)

                    val host = json.optString("add", "")
                    // optInt falls back to 443 when the key is absent or can't be read as an int,
                    // so a missing port also makes tls true below.
                    val port = json.optInt("port", 443)
                    val uuid = json.optString("id", "")
                    val tls = json.optString("tls", "") == "tls" || port == 443
                    val sni = json.optString("sni", "")
                    val transport = json.optString("net", "")
                    val path = json.optString("path", "")

                    return V2rayTarget("VMESS", uuid, host, port, tls, sni, transport, path)
                }
            } catch (e: Exception) {
                // URI syntax errors, Base64 failures and malformed JSON all end here, logged under
                // the tag borrowed from CdnsVpnService.
                Log.e(CdnsVpnService.TAG, "Error parsing config", e)
            }
            return null
        }
    }
}
