// Stand-in for SQLCipher for Android's open-helper factory (its native library cannot be loaded on
// this host): opens the database file with the host's SQLite. The passphrase is kept but the file
// is not encrypted.
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SupportOpenHelperFactory(private val passphrase: ByteArray) {
    fun open(context: Context, name: String): SQLiteDatabase =
        context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null)
}
