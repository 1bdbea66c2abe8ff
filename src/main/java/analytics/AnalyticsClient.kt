package analytics

import storage.AnalyticsStore

/** The process's analytics client over its [store]; made once, on first use. */
class AnalyticsClient(@JvmField val kind: Int) {
    companion object {
        @JvmField
        var instance: AnalyticsClient? = null

        @JvmField
        var store: AnalyticsStore? = null
    }
}
