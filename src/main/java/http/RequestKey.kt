package http

/** Identifies one request. */
interface RequestKey
