/*
 * One media entry of a manifest, with its file's hash and size.
 */
package br.com.belvivio.player.storage

data class PlayItem(
    val mediaId: Int, val name: String, val type: String,
    val url: String, val sha256: String, val sizeBytes: Long, val durationSeconds: Double,
)
