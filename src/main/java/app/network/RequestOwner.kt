package app.network

/** Owner of HTTP requests whose cancelled call and unread body are released in the background. */
interface RequestOwner
