/*
 * Holds an installed app's install time and version; hashCode folds installedAt, then versionCode,
 * multiplying by 31, then adds versionName's hash.
 */
package app.update

data class InstalledAppIdentity(
    val installedAt: Long,
    val versionName: String,
    val versionCode: Long,
) {
    override fun hashCode(): Int {
        val result = (installedAt.hashCode() * 31 + versionCode.hashCode()) * 31
        return versionName.hashCode() + result
    }

    override fun toString(): String =
        "InstalledAppIdentity(installedAt=$installedAt, versionCode=$versionCode, versionName=$versionName)"
}
