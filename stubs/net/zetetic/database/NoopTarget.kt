// Stand-in for SQLCipher for Android's log target that drops every line.
package net.zetetic.database

class NoopTarget
