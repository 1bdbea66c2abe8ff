package viewcompat

import compat.PlatformContent

/** Received content as built by a [ContentBuilder]. */
class ContentPayload(@JvmField val content: PlatformContent)
