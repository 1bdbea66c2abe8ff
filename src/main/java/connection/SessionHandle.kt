package connection

import app.tasks.AsyncRequester

/**
 * A database connection lent inside a transaction (R8 name of Room's transaction scope): the
 * statements run through it belong to that transaction.
 */
interface SessionHandle : AsyncRequester
