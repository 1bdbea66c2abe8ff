package app.tasks

import androidx.sqlite.db.SupportSQLiteDatabase

/** Holds the database handed over once it is open (CallbackDispatcher selector 0). */
class ConsentConstants {
    var database: SupportSQLiteDatabase? = null
}
