package app.feed

/** The person of a conversation row is the home screen's person. */
typealias Contact = HomePerson
