package push

/**
 * A route an offline push hands to the launcher in the extra
 * com.obdavio.qinghuan.extra.OFFLINE_PUSH_RECHECK_ROUTE; only these values are forwarded.
 */
enum class OfflineRecheckRoute(val route: String) {
    MESSAGE_RECHECK("message_recheck");

    companion object {
        val routes: List<OfflineRecheckRoute> get() = entries
    }
}
