/*
 * Pairs an owner and a peer, each given by id and hash; toString prints them under the name
 * Identity rather than ChatIdentityKey.
 */
package app.chat

data class ChatIdentityKey(
    @JvmField val ownerUserId: Long,
    @JvmField val ownerHash: String,
    @JvmField val peerUserId: String,
    @JvmField val peerHash: String,
) {
    override fun toString(): String =
        "Identity(ownerUserId=$ownerUserId, ownerHash=$ownerHash, peerUserId=$peerUserId, peerHash=$peerHash)"
}
