package app.chat

/** The peer-name formatter under the name the conversation long-press reads it by. */
typealias ByteHexFormatter = RemarkFormatter
