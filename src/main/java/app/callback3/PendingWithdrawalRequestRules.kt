package app.callback3

import java.util.UUID

/** A pending withdrawal is kept only with a UUID request id, an option and the identity of its payload. */
internal fun PendingWithdrawalRequest.isValid(): Boolean =
    runCatching { UUID.fromString(requestId).toString() == requestId.lowercase() }.getOrDefault(false) &&
        optionId.isNotBlank() && optionId.length <= 64 &&
        payloadIdentity.isNotBlank() && payloadIdentity.length <= 128
