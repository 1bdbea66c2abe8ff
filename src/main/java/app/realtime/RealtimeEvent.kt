package app.realtime

/** An event pushed by the realtime (IM) channel, e.g. [MessageArrived]. */
interface RealtimeEvent
