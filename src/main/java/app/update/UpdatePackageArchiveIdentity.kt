/*
 * Describes an update archive by package name, version and signer SHA-256. hashCode folds
 * packageName, versionCode, versionName and signerSha256 in that order, multiplying by 31 between
 * steps.
 */
package app.update

data class UpdatePackageArchiveIdentity(
    val versionCode: Long,
    val packageName: String,
    val versionName: String,
    val signerSha256: String,
) {
    override fun hashCode(): Int {
        var result = packageName.hashCode() * 31
        result = (result + versionCode.hashCode()) * 31
        result = (result + versionName.hashCode()) * 31
        return signerSha256.hashCode() + result
    }

    override fun toString(): String =
        "UpdatePackageArchiveIdentity(packageName=$packageName, versionCode=$versionCode, " +
            "versionName=$versionName, signerSha256=$signerSha256)"
}
