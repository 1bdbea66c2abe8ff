package pricing

import java.util.Locale

/**
 * Whether the gift store shows an actual price beside the list price for a user of this gender:
 * female users pay a flat price when a gift has no sale price (see GiftStoreActivity.getGiftCost).
 */
fun String?.showsActualPrice(): Boolean =
    (this ?: "").trim().lowercase(Locale.ROOT) in setOf("2", "female", "woman", "女", "女生")
