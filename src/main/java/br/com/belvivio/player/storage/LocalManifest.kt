/*
 * A parsed playlist manifest: version, optional playlist name and ordered items.
 */
package br.com.belvivio.player.storage

data class LocalManifest(val version: String, val playlistName: String?, val items: List<PlayItem>)
