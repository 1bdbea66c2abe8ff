package app.call2

/** The end action could not be claimed or saved; nothing is sent. */
object CallEndUnavailable : CallEndResult
