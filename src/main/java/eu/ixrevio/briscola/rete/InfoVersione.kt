/*
 * Holds the parsed check_version reply; nullable fields are those the server may omit.
 */
package eu.ixrevio.briscola.rete

data class InfoVersione(
    val latestVersion: Int,
    val currentVersion: Int,
    val updateAvailable: Boolean,
    val sha256: String?,
    val size: Long?,
    val publishedAt: String?,
    val downloadUrl: String?,
)
