/*
 * Plays the integrity-checked items of the saved manifest one after another, while a second
 * coroutine runs every 60 seconds to sync, send a heartbeat and upload playback records. onCreate
 * sends the screen back to pairing when there is no token. onStart launches both loops and onStop
 * cancels them, so playback runs only while the activity is started. The loops share pendentes:
 * exibir appends one record per finished item, and ciclos uploads a snapshot and removes only
 * those records. A sync that returns true restarts playback so the new manifest is read; a 401
 * clears pairing and leaves.
 */
package br.com.belvivio.player.player

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import br.com.belvivio.player.BuildConfig
import br.com.belvivio.player.R
import br.com.belvivio.player.api.ApiClient
import br.com.belvivio.player.api.ApiException
import br.com.belvivio.player.branding.BrandingLocal
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.pairing.PairingActivity
import br.com.belvivio.player.storage.PlayItem
import br.com.belvivio.player.storage.Store
import br.com.belvivio.player.sync.SyncEngine
import br.com.belvivio.player.util.Logs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela do player: toca em ordem os itens íntegros da playlist sincronizada.
 * A cada 60s sincroniza, envia o heartbeat e o log de exibição ao servidor.
 * Sem nada para tocar, mostra a logo e o nome da instância.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    private lateinit var store: Store
    /**
     * Kept so onStop can cancel the playback loop and reiniciarReproducao can replace it with a
     * fresh one.
     */
    private var reproducaoJob: Job? = null
    private var cicloJob: Job? = null

    /** Exibições ainda não enviadas ao servidor. */
    private val pendentes = mutableListOf<JSONObject>()
    /**
     * Gives started_at as UTC with a literal Z suffix.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    private lateinit var playerView: VideoView
    private lateinit var imageView: ImageView
    private lateinit var fallback: LinearLayout
    private lateinit var imgFallback: ImageView
    private lateinit var txtFallback: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = ApiClient(prefs)
        store = Store(this)
        // Sem token o player não tem o que fazer: volta ao pareamento.
        if (prefs.token == null) {
            voltarAoPareamento()
            // Returning here skips setContentView, so the lateinit views are never set; onStart
            // repeats the token check so it does not reach them.
            return
        }
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        imageView = findViewById(R.id.imageView)
        fallback = findViewById(R.id.fallback)
        imgFallback = findViewById(R.id.imgFallback)
        txtFallback = findViewById(R.id.txtFallback)

        // Oferece o início automático (serviço de acessibilidade) uma única vez.
        if (!prefs.autostartOferecido) {
            // The flag is saved before the settings screen opens, so backing out of that screen
            // does not bring the offer back on the next launch.
            prefs.autostartOferecido = true
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    override fun onStart() {
        super.onStart()
        if (prefs.token == null) return
        // Each start reloads the manifest from storage, and the first cycle syncs right away
        // instead of waiting 60 seconds.
        reiniciarReproducao()
        cicloJob = lifecycleScope.launch { ciclos() }
    }

    override fun onStop() {
        super.onStop()
        reproducaoJob?.cancel()
        cicloJob?.cancel()
    }

    private fun reiniciarReproducao() {
        // The old loop is cancelled first so only one loop drives the shared views; cancelling a
        // suspended video runs tocarVideo's finally, which stops the player.
        reproducaoJob?.cancel()
        reproducaoJob = lifecycleScope.launch { reproduzir() }
    }

    private suspend fun reproduzir() {
        while (coroutineContext.isActive) {
            val itens = withContext(Dispatchers.IO) {
                // A missing manifest becomes an empty list, and items whose file fails isFileOk
                // are left out of this pass only.
                store.loadManifest()?.items.orEmpty().filter { store.isFileOk(it) }
            }
            var exibidos = 0
            // Example: three items where one video reports an error gives exibidos = 2, so the
            // fallback is not shown.
            for (item in itens) if (exibir(item)) exibidos++
            // Nada tocou nesta passada: mostra a marca e tenta de novo depois.
            if (exibidos == 0) {
                mostrarFallback()
                // Without this wait, an empty or broken playlist would re-read storage in a tight
                // loop.
                delay(10_000)
            }
        }
    }

    /** Exibe um item e o registra para o log de exibição. false se não pôde ser exibido. */
    private suspend fun exibir(item: PlayItem): Boolean {
        fallback.visibility = View.GONE
        Logs.log("Player", "Exibindo ${item.name} (${item.type})")
        val inicio = System.currentTimeMillis()
        // The wall clock gives started_at, while elapsedRealtime gives the duration, so a clock
        // change during playback does not skew seconds; a 5 s image gives 5000 / 1000.0 = 5.0.
        val relogio = SystemClock.elapsedRealtime()
        val arquivo = store.fileFor(item)
        if (item.type == "video") {
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            // A failed video returns before the record is added, so it is neither counted nor
            // logged.
            if (!tocarVideo(arquivo.path)) return false
        } else {
            playerView.visibility = View.GONE
            // When decoding returns null the view shows no bitmap, but the item is still counted
            // and logged after its delay.
            imageView.setImageBitmap(withContext(Dispatchers.IO) { BitmapFactory.decodeFile(arquivo.path) })
            imageView.visibility = View.VISIBLE
            // durationSeconds is converted to milliseconds, for example 10.0 becomes 10000.
            delay((item.durationSeconds * 1000).toLong())
        }
        // Reached only after the item finished; a cancelled delay or video throws before this
        // point, so interrupted items are not logged.
        pendentes += JSONObject()
            .put("media_id", item.mediaId)
            .put("started_at", isoFmt.format(Date(inicio)))
            .put("seconds", (SystemClock.elapsedRealtime() - relogio) / 1000.0)
        return true
    }

    /** Toca o vídeo até o fim; false se o player acusar erro. */
    private suspend fun tocarVideo(path: String): Boolean = try {
        // Both listeners check cont.isActive so the continuation is never resumed twice or after
        // it has been cancelled.
        suspendCancellableCoroutine { cont ->
            playerView.setOnCompletionListener { if (cont.isActive) cont.resume(true) }
            playerView.setOnErrorListener { _, what, extra ->
                Logs.log("Player", "Erro no vídeo ($what/$extra) — pulando")
                if (cont.isActive) cont.resume(false)
                // Returning true tells VideoView that the error has been handled.
                true
            }
            playerView.setVideoPath(path)
            playerView.start()
        }
    } finally {
        // Runs on completion, on error and on cancellation, so onStop or a playback restart in the
        // middle of a video still stops the player.
        playerView.stopPlayback()
    }

    private fun mostrarFallback() {
        playerView.visibility = View.GONE
        imageView.visibility = View.GONE
        BrandingLocal.aplicarLogo(this, imgFallback)
        txtFallback.text = BrandingLocal.nome(this, prefs)
        fallback.visibility = View.VISIBLE
    }

    /** Sincroniza, envia heartbeat e exibições pendentes; repete a cada 60s. */
    private suspend fun ciclos() {
        while (coroutineContext.isActive) {
            try {
                // syncOnce returns true when a new version was stored, so playback restarts and
                // reads the new manifest.
                if (SyncEngine.get(this).syncOnce()) reiniciarReproducao()
                withContext(Dispatchers.IO) {
                    // Runs even when the sync throws nothing new; without a saved manifest,
                    // playlist_version is sent as JSON null.
                    api.heartbeat(
                        JSONObject()
                            .put("app_version", BuildConfig.VERSION_NAME)
                            .put("playlist_version", store.loadManifest()?.version ?: JSONObject.NULL)
                            .put("logs", Logs.tail())
                    )
                }
                if (pendentes.isNotEmpty()) {
                    // Snapshot of the list: records that exibir adds during the upload stay for
                    // the next cycle, and a failed upload removes nothing, so the same records are
                    // sent again 60 seconds later.
                    val envio = pendentes.toList()
                    withContext(Dispatchers.IO) { api.playbackLog(JSONArray(envio)) }
                    pendentes.removeAll(envio)
                }
            } catch (e: Exception) {
                // Cancellation must pass through, or onStop would only log it and the loop would
                // keep going.
                if (e is CancellationException) throw e
                // 401: o servidor não conhece mais este token.
                if (e is ApiException && e.status == 401) {
                    Logs.log("Player", "Token recusado pelo servidor — voltando ao pareamento")
                    // Pairing is cleared first, otherwise PairingActivity would find the token and
                    // forward straight back to the player.
                    prefs.clearPairing()
                    voltarAoPareamento()
                    return
                }
                Logs.log("Player", "Falha no ciclo: ${e.message} — nova tentativa em 60s")
            }
            // Also reached after a failure, so every error is retried after 60 seconds.
            delay(60_000)
        }
    }

    private fun voltarAoPareamento() {
        startActivity(Intent(this, PairingActivity::class.java))
        // finish takes the player off the back stack so Back does not return to it.
        finish()
    }
}
