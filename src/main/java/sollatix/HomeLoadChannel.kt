package sollatix

/** The home screen's load channels; each has its own request generation. */
enum class HomeLoadChannel { RECOMMENDATIONS, LOCATION, GREETINGS }
