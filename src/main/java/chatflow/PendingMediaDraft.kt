package chatflow

import app.chat.ChatTarget

/**
 * A media message whose send is not yet settled, kept so a retry reuses the same request id: the
 * chat's ChatTarget. Its media URL is empty until the upload succeeded.
 */
typealias PendingMediaDraft = ChatTarget
