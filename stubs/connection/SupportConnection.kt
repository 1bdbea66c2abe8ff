// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package connection

import androidx.sqlite.db.SupportSQLiteDatabase
import driver.DriverConnection

/** A driver connection over a support database. */
class SupportConnection(@JvmField val db: SupportSQLiteDatabase) : DriverConnection
