/*
 * Tests SyncEngine.syncOnce and Store.parseManifest against a fake server: a new version downloads
 * every item, saves the manifest and deletes orphan files but keeps .part files; the same version
 * downloads nothing; a failing item aborts and keeps the previous manifest; parsing applies
 * defaults and rejects a missing sha256.
 */
package br.com.belvivio.player.sync

import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.storage.Store
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncEngineTest : BaseTest() {
    /**
     * Records every media request, including failed ones, so the test can count downloads and
     * retries.
     */
    private val midias = CopyOnWriteArrayList<String>()
    private val store by lazy { Store(app) }

    /**
     * No duration_seconds is set, so the default value from parseManifest applies.
     */
    private fun item(id: Int, conteudo: String) = JSONObject().put("media_id", id).put("name", "m$id").put("type", "image")
        .put("url", "/m/$conteudo").put("size_bytes", conteudo.length)
        .put("sha256", sha256(conteudo.toByteArray()))

    /** Servidor cujo manifesto é [manifesto]; "/m/x" serve o texto x, e "/m/falha" responde 500. */
    private fun servidorCom(manifesto: JSONObject) = servidor {
        val p = it.path!!
        // Recorded before the reply is chosen, so 500 replies are counted too.
        if (p.startsWith("/m/")) midias += p
        when {
            p == "/api/device/manifest" -> json(manifesto.toString())
            p == "/m/falha" -> json("", 500)
            p.startsWith("/m/") -> MockResponse().setBody(p.removePrefix("/m/"))
            else -> null
        }
    }

    @Test
    fun versaoNovaBaixaTudoSalvaEApagaOrfaosMasNaoOsPart() {
        servidorCom(JSONObject().put("version", "v2").put("items", JSONArray(listOf(item(1, "um"), item(2, "dois")))))
        val orfao = File(store.mediaDir, "velho.img").apply { writeText("x") }
        // A .part file is not counted as an orphan and has to survive the sync.
        val part = File(store.mediaDir, "outro.mp4.part").apply { writeText("x") }
        val engine = SyncEngine.get(app)
        assertTrue(runBlocking { engine.syncOnce() })
        assertEquals("v2", store.loadManifest()!!.version)
        assertTrue(store.loadManifest()!!.items.all { store.isFileOk(it) })
        assertFalse(orfao.exists())
        assertTrue(part.exists())
        // The second sync finds the same version with intact files, returns false and downloads
        // nothing, so only the first sync's two requests are recorded.
        assertFalse(runBlocking { engine.syncOnce() }) // mesma versão, arquivos íntegros
        assertEquals(listOf("/m/um", "/m/dois"), midias)
    }

    @Test
    fun itemQueFalhaTresVezesAbortaEMantemOManifestoAnterior() {
        store.saveManifest(JSONObject().put("version", "v1").put("items", JSONArray()))
        servidorCom(JSONObject().put("version", "v2").put("items", JSONArray().put(item(1, "falha"))))
        assertThrows(Exception::class.java) { runBlocking { SyncEngine.get(app).syncOnce() } }
        // Three requests show the item is tried three times before the sync gives up.
        assertEquals(listOf("/m/falha", "/m/falha", "/m/falha"), midias)
        // The aborted sync leaves the stored manifest at v1.
        assertEquals("v1", store.loadManifest()!!.version)
    }

    @Test
    fun parseManifestUsaOsPadroesEExigeOsCamposObrigatorios() {
        val m = Store.parseManifest(JSONObject().put("version", "v1").put("items", JSONArray().put(item(1, "um"))))
        // A missing duration_seconds becomes 10.0, and a missing playlist name becomes null.
        assertEquals(10.0, m.items.single().durationSeconds, 0.0)
        assertNull(m.playlistName)
        assertThrows(JSONException::class.java) {
            // sha256 is required: without it parsing throws JSONException.
            Store.parseManifest(JSONObject().put("version", "v1").put("items", JSONArray().put(item(1, "um").apply { remove("sha256") })))
        }
    }
}
