package http

/** Receives the outcome of a request. */
interface AccostCallback
