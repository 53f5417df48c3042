/*
 * Keeps media files in filesDir/media, named by content hash, and persists the last manifest as
 * JSON. parseManifest builds a LocalManifest from JSON, saveManifest stores the raw JSON, and
 * loadManifest reparses it, giving null when the file is absent or unreadable. removeOrphans
 * prunes media files that the current manifest no longer names.
 */
package br.com.belvivio.player.storage

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Cache local em armazenamento interno + manifesto persistido. */
class Store(ctx: Context) {
    val mediaDir: File = File(ctx.filesDir, "media").apply { mkdirs() }
    private val manifestFile = File(ctx.filesDir, "manifest.json")

    fun fileFor(item: PlayItem): File {
        // Every non-video type gets ".img", so items with the same sha256 and kind share one file.
        val ext = if (item.type == "video") ".mp4" else ".img"
        return File(mediaDir, item.sha256 + ext)
    }

    /** true se o arquivo existe e bate o tamanho esperado */
    fun isFileOk(item: PlayItem): Boolean {
        val f = fileFor(item)
        // Only the length is compared; the hash is not verified here.
        return f.exists() && f.length() == item.sizeBytes
    }

    fun saveManifest(json: JSONObject) = manifestFile.writeText(json.toString())

    fun loadManifest(): LocalManifest? {
        if (!manifestFile.exists()) return null
        return try { parseManifest(JSONObject(manifestFile.readText())) } catch (e: Exception) { null }
    }

    // Apaga arquivos de mídia fora do manifesto atual, preservando downloads parciais (.part)
    fun removeOrphans(current: LocalManifest) {
        val keep = current.items.map { fileFor(it).name }.toSet()
        // listFiles returns null when the directory cannot be listed, which makes this a no-op.
        mediaDir.listFiles()?.forEach { if (it.name !in keep && !it.name.endsWith(".part")) it.delete() }
    }

    companion object {
        fun parseManifest(json: JSONObject): LocalManifest {
            val arr = json.getJSONArray("items")
            val items = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PlayItem(
                    o.getInt("media_id"), o.getString("name"), o.getString("type"),
                    o.getString("url"), o.getString("sha256"), o.getLong("size_bytes"),
                    o.optDouble("duration_seconds", 10.0)
                )
            }
            val pl = json.optJSONObject("playlist")
            // playlistName is null only when the "playlist" object is absent.
            return LocalManifest(json.getString("version"), pl?.optString("name"), items)
        }
    }
}
