/*
 * Checks app-level wiring on the shared BaseTest setup: the sync is scheduled once under a unique
 * name, SyncWorker's result depends on the token and the server's reply, and Logs writes one file
 * per day and removes old ones.
 */
package br.com.belvivio.player

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.belvivio.player.sync.SyncWorker
import br.com.belvivio.player.util.Logs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : BaseTest() {

    @Test
    fun agendaSyncUnicoQueSobreviveANovoInicio() {
        val wm = WorkManager.getInstance(app)
        val antes = wm.getWorkInfosForUniqueWork("belvivio-sync").get()
        assertEquals(1, antes.size)
        // Calling onCreate again copies a second app launch; the work ids must match the ones from
        // the first launch.
        app.onCreate() // segundo início do app: KEEP mantém o agendamento
        assertEquals(antes.map { it.id }, wm.getWorkInfosForUniqueWork("belvivio-sync").get().map { it.id })
    }

    @Test
    fun syncWorkerSemTokenTerminaEComFalhaPedeNovaTentativa() {
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        // With no token the worker finishes with success before it contacts any server.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        servidor { json("""{"erro":"falhou"}""", 500) }
        prefs.token = "tok"
        // With a token and a 500 reply the worker asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }

    @Test
    fun logsGravaOArquivoDoDiaEApagaOsAntigos() {
        val dir = File(app.filesDir, "logs")
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val ontem = File(dir, "player-${fmt.format(Date(System.currentTimeMillis() - 86_400_000))}.log").apply { writeText("x\n") }
        // A file named for a long-past day has to be deleted on the next write, while yesterday's
        // file stays.
        val antigo = File(dir, "player-20000101.log").apply { writeText("y\n") }
        Logs.log("Teste", "olá")
        assertTrue(File(dir, "player-${fmt.format(Date())}.log").readText().endsWith("[Teste] olá\n"))
        assertTrue(ontem.exists())
        assertFalse(antigo.exists())
        // tail(6) gives the last six characters of the log: "] olá\n" is exactly six.
        assertEquals("] olá\n", Logs.tail(6))
    }
}
