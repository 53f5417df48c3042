/*
 * Sets up logging when the app process starts, then schedules SyncWorker as unique periodic
 * background work that runs only while a network connection is available.
 */
package br.com.belvivio.player

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import br.com.belvivio.player.sync.SyncWorker
import br.com.belvivio.player.util.Logs
import java.util.concurrent.TimeUnit

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Logs.init(this)
        Logs.log("App", "BelviVio Player iniciado (v${BuildConfig.VERSION_NAME})")
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and the
        // CONNECTED constraint holds each run back until the device has a network.
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP leaves an already scheduled "belvivio-sync" untouched, so each app start does not
        // reset its period or queue a duplicate.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "belvivio-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            req
        )
    }
}
