package app.chat

import chatflow.MediaMessageSender

/** The chat's media sender under the name the upload and send completions and the account cleanup use. */
typealias ChatRepository = MediaMessageSender
