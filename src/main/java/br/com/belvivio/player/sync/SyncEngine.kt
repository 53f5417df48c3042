package br.com.belvivio.player.sync

import android.content.Context

import br.com.belvivio.player.api.ApiClient
import br.com.belvivio.player.branding.BrandingSync
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.storage.Store
import br.com.belvivio.player.update.UpdateChecker
import br.com.belvivio.player.util.Logs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Motor de sincronização: confere o manifesto no backend e,
 * se houver versão nova, baixa o que falta (com verificação de integridade).
 * Também atualiza a marca (branding) e verifica atualização do app a cada ciclo.
 */
class SyncEngine private constructor(
    private val context: Context,
    private val prefs: Prefs,
    private val api: ApiClient,
    private val store: Store
) {

    /**
     * One mutex per instance; the singleton from get makes it serialize every cycle in the
     * process.
     */
    private val mutex = Mutex()

    /** Executa um ciclo. Retorna true se a playlist foi atualizada. */
    suspend fun syncOnce(): Boolean = withContext(Dispatchers.IO) {
        // Evita ciclos concorrentes.
        mutex.withLock {
            // Atualiza a marca e verifica atualização do app (falhas são isoladas).
            runCatching { BrandingSync.atualizar(context, prefs, api) }
            // runCatching drops these failures, so branding or update errors never block the
            // manifest sync.
            runCatching { UpdateChecker.verificar(context, prefs, api) }

            val novoJson = api.manifest()
            val novo = Store.parseManifest(novoJson)
            val atual = store.loadManifest()

            // With no saved manifest, atual?.version is null and differs from any non-null new
            // version.
            val mudou = atual?.version != novo.version
            // Só confere os arquivos quando a versão é a mesma.
            val faltaArquivo = !mudou && novo.items.any { !store.isFileOk(it) }

            if (!mudou && !faltaArquivo) {
                return@withContext false // já está na versão atual
            }

            Logs.log("Sync", "Nova versão ${novo.version} (${novo.items.size} itens) — baixando")

            // Baixa cada arquivo do conteúdo que ainda não está íntegro.
            for (item in novo.items) {
                // Intact items are skipped, so a cycle that failed midway resumes without
                // downloading them again.
                if (store.isFileOk(item)) continue
                var tentativa = 0
                while (true) {
                    try {
                        api.download(item.url, store.fileFor(item), item.sha256)
                        break
                    } catch (e: Exception) {
                        tentativa++
                        Logs.log("Sync", "Falha ao baixar ${item.name} (tentativa $tentativa): ${e.message}")
                        // Three attempts in total, waiting 5 s then 10 s; the third failure
                        // propagates and aborts the cycle.
                        if (tentativa >= 3) throw e
                        delay(5_000L * tentativa) // espera curta e tenta de novo
                    }
                }
            }

            // Saved only after every item is downloaded, so an aborted cycle keeps the old
            // manifest and repeats next time.
            store.saveManifest(novoJson)
            store.removeOrphans(novo)
            Logs.log("Sync", "Playlist atualizada para a versão ${novo.version}")
            true
        }
    }

    companion object {
        @Volatile private var instance: SyncEngine? = null

        fun get(context: Context): SyncEngine {
            // Double-checked locking; @Volatile makes the published instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val appContext = context.applicationContext
                    val prefs = Prefs(appContext)
                    SyncEngine(
                        appContext,
                        prefs,
                        ApiClient(prefs),
                        Store(appContext)
                    )
                }.also { instance = it }
            }
        }
    }
}
