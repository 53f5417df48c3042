/*
 * Runs PlayerActivity against a fake server built from a name-to-bytes map, checking the play
 * order, the heartbeat fields, the playback log, the branded fallback when nothing can play, and
 * the return to pairing on a 401.
 */
package br.com.belvivio.player.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.R
import br.com.belvivio.player.pairing.PairingActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerActivityTest : BaseTest() {
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    private val enviados = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** Servidor com o manifesto [itens] (nome -> bytes; ".mp4" é vídeo) que registra heartbeats e logs. */
    private fun servidorCom(itens: Map<String, ByteArray>) = servidor { req ->
        val path = req.path!!
        when {
            // A null logo keeps the fallback on the bundled drawable.
            path == "/api/branding" -> json("""{"product_name":"Loja Centro","logos":{"branca":null}}""")
            // media_id follows map order starting at 1; names ending in .mp4 become videos, and
            // every item lasts 5 s.
            path == "/api/device/manifest" -> json(JSONObject().put("version", "v1").put("items", JSONArray(itens.entries.mapIndexed { i, (nome, b) ->
                JSONObject().put("media_id", i + 1).put("name", nome).put("type", if (nome.endsWith(".mp4")) "video" else "image")
                    .put("url", "/m/$nome").put("sha256", sha256(b)).put("size_bytes", b.size).put("duration_seconds", 5)
            })).toString())
            path.startsWith("/m/") -> MockResponse().setBody(Buffer().write(itens.getValue(path.removePrefix("/m/"))))
            // Any other device POST, including heartbeat and playback-log, is recorded with its
            // JSON body.
            path.startsWith("/api/device/") -> {
                enviados += path to JSONObject(req.body.readUtf8()); json("""{"ok":true}""")
            }
            else -> null
        }
    }

    private fun iniciar() = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

    @Test
    fun tocaAPlaylistEmOrdemEReportaAoServidor() {
        servidorCom(mapOf("a.png" to byteArrayOf(1, 2, 3), "b.mp4" to byteArrayOf(4, 5)))
        prefs.token = "tok"
        val act = iniciar()
        val video = shadowOf(act.findViewById<VideoView>(R.id.playerView))
        esperar { act.findViewById<View>(R.id.imageView).visibility == View.VISIBLE }
        esperar { enviados.any { it.first == "/api/device/heartbeat" } }
        val hb = enviados.first().second
        assertEquals("1.5.3", hb.getString("app_version"))
        assertEquals("v1", hb.getString("playlist_version"))
        // The image comes first, so the video has no path yet.
        assertNull(video.videoPath)
        // Advancing 5 s ends the image's delay, so the video starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        esperar { video.videoPath != null }
        // The test fires completion itself, standing in for the end of the video.
        video.onCompletionListener.onCompletion(null)
        // Advancing 60 s ends the cycle's delay, so the next cycle uploads the two pending
        // records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        esperar { enviados.any { it.first == "/api/device/playback-log" } }
        val regs = enviados.first { it.first == "/api/device/playback-log" }.second.getJSONArray("registros")
        assertEquals(1, regs.getJSONObject(0).getInt("media_id"))
        // seconds comes from elapsedRealtime, which idleFor moved by 5 s while the image was
        // shown.
        assertEquals(5.0, regs.getJSONObject(0).getDouble("seconds"), 0.1)
        assertEquals(2, regs.getJSONObject(1).getInt("media_id"))
    }

    @Test
    fun semNadaParaTocarMostraAMarca() {
        // An empty manifest means no item passes, so the loop shows the fallback.
        servidorCom(emptyMap())
        prefs.token = "tok"
        val act = iniciar()
        esperar { act.findViewById<TextView>(R.id.txtFallback).text.toString() == "Loja Centro" }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.fallback).visibility)
    }

    @Test
    fun tokenRecusadoVoltaAoPareamento() {
        servidor { json("""{"erro":"token inválido"}""", 401) }
        prefs.token = "tok"
        // Marking the offer as done keeps the settings intent out of nextStartedActivity, so the
        // pairing intent is the one seen.
        prefs.autostartOferecido = true
        val act = iniciar()
        esperar { act.isFinishing }
        // Every route answers 401, so the first cycle clears the token and returns to pairing.
        assertNull(prefs.token)
        assertEquals(PairingActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
