package sollatix

/** The speed match screen's discovery service is the discovery repository. */
internal typealias RecommendationRequestController = DiscoveryRepository
