/*
 * Sends each message to logcat and, once init has set the folder, appends a timestamped line to
 * that day's file, deleting older day files on every write; tail joins the files in date order and
 * returns the end. The folder and shared formatters are only used inside the synchronized methods.
 */
package br.com.belvivio.player.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log rotativo em arquivo (<files>/logs/player-YYYYMMDD.log), mantém só os arquivos
 * de hoje e de ontem, também para logcat.
 */
object Logs {
    /**
     * Null until init runs; meanwhile log reaches only logcat and tail returns "".
     */
    private var dir: File? = null
    private val fileFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val lineFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun init(context: Context) {
        dir = File(context.filesDir, "logs").apply { mkdirs() }
    }

    @Synchronized
    fun log(tag: String, msg: String) {
        Log.i("BelviVio/$tag", msg)
        val d = dir ?: return
        try {
            val hoje = fileFmt.format(Date())
            File(d, "player-$hoje.log").appendText("${lineFmt.format(Date())} [$tag] $msg\n")
            // limpeza rotativa: remove os arquivos de antes de ontem
            d.listFiles()?.forEach { f ->
                val data = f.name.removePrefix("player-").removeSuffix(".log")
                // Keeps today's file and yesterday's, computed 86,400,000 ms back; files not named
                // "player-" are left alone.
                if (data != hoje && f.name.startsWith("player-") &&
                    data != fileFmt.format(Date(System.currentTimeMillis() - 86_400_000))
                ) {
                    f.delete()
                }
            }
        } catch (_: Exception) {
        }
    }

    /** últimos maxChars caracteres do log (padrão 16 000) */
    @Synchronized
    fun tail(maxChars: Int = 16_000): String {
        val d = dir ?: return ""
        return try {
            // yyyyMMdd names sort by date, so the newest lines come last.
            val todos = d.listFiles()?.sortedBy { it.name }?.joinToString("") { it.readText() } ?: ""
            // For example, 20,000 joined characters with maxChars 16,000 keep only the last
            // 16,000.
            if (todos.length > maxChars) todos.takeLast(maxChars) else todos
        } catch (_: Exception) {
            ""
        }
    }
}
