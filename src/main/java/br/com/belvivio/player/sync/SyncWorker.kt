package br.com.belvivio.player.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.util.Logs

/**
 * Tarefa de segundo plano executada pelo WorkManager.
 * Roda um ciclo de sincronização e pede nova tentativa em caso de falha.
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        // Returning success instead of retry keeps WorkManager from rescheduling while there is no
        // token.
        if (prefs.token == null) return Result.success() // ainda não registrado

        return try {
            // The Boolean is ignored; any exception, including a third failed download, ends in
            // retry.
            SyncEngine.get(applicationContext).syncOnce()
            Result.success()
        } catch (e: Exception) {
            Logs.log("SyncWorker", "Falha: ${e.message} — nova tentativa depois")
            Result.retry() // o WorkManager tenta de novo com backoff
        }
    }
}
