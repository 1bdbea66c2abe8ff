package app.tasks

/**
 * An encrypted payload whose entries may not be changed through a map entry: CallbackDispatcher
 * selector 24 refuses every such write.
 */
class EncryptedPayload
