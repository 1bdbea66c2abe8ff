package app.tasks

import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection

/**
 * The schema side of a cache database (R8 name of Room's open delegate): the schema version, the
 * identity hash written into room_master_table, and the callbacks the database runs when it opens
 * a file.
 */
abstract class i0_2(
    @JvmField val version: Int,
    @JvmField val identityHash: String,
    @JvmField val legacyIdentityHash: String,
) {
    abstract fun createAllTables(connection: SQLiteConnection)

    abstract fun dropAllTables(connection: SQLiteConnection)

    abstract fun onCreate(connection: SQLiteConnection)

    abstract fun onOpen(connection: SQLiteConnection)

    abstract fun onPreMigrate(connection: SQLiteConnection)

    abstract fun onPostMigrate(connection: SQLiteConnection)

    abstract fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult
}
