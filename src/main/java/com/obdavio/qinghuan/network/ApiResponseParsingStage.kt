/*
 * Names the parsing stages: headers, body, envelope, remote URL and payload.
 */
package com.obdavio.qinghuan.network

internal enum class ApiResponseParsingStage {
    HEADERS,
    BODY,
    ENVELOPE,
    REMOTE_URL,
    PAYLOAD
}
