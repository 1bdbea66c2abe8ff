package sollatix

/** Which recommendation feed a screen asks for. */
enum class RecommendationScope(val feed: CallRouteKind) {
    ALL(CallRouteKind.ALL),
    FEATURED(CallRouteKind.FEATURED)
}
