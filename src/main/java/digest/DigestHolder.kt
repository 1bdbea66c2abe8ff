package digest

import java.security.MessageDigest

/** A reusable message digest, as handed out by a pool. */
class DigestHolder(@JvmField val digest: MessageDigest)
