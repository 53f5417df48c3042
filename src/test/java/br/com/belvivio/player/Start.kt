package br.com.belvivio.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

/**
 * Início do app sob Robolectric, que faz o papel do aparelho (substituto; não é teste).
 * Só roda pelo comando do README: mvn -B test -Dtest=Start -Dservidor=URL -Dsegundos=N.
 * Abre a activity de entrada do manifesto e as que o app pedir, roda o looper principal no
 * relógio real, toca os vídeos pela duração do arquivo e digita -Dservidor no wizard.
 * Imprime o log do app e os textos da tela quando mudam.
 */
@RunWith(ProvidersRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val telas = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun start() {
        val servidor = System.getProperty("servidor")
        val fim = System.currentTimeMillis() + System.getProperty("segundos", "120").toLong() * 1000
        val entrada = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        abrir(entrada.setClassName(app, app.packageManager.queryIntentActivities(entrada, 0).single().activityInfo.name))
        var logsVistos = 0
        var textos = ""
        var digitou = servidor == null
        var fimDoVideo: Long? = null
        while (System.currentTimeMillis() < fim) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) {
                val pedido = shadowOf(app).nextStartedActivity ?: break
                if (pedido.component?.packageName == app.packageName) abrir(pedido)
                else println("[aparelho] sem app aqui para: $pedido")
            }
            telas.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy() }
            telas.removeAll { it.get().isDestroyed }
            val tela = telas.lastOrNull()?.get() ?: continue

            // O decodificador do aparelho: o vídeo termina após a duração gravada no arquivo.
            val video = views(tela.window.decorView).filterIsInstance<VideoView>().map { shadowOf(it) }
                .firstOrNull { it.currentVideoState == ShadowVideoView.START }
            val agora = System.currentTimeMillis()
            if (video == null) fimDoVideo = null
            else if (fimDoVideo == null) fimDoVideo = agora + duracaoMs(File(video.videoPath))
            else if (agora >= fimDoVideo) {
                fimDoVideo = null
                video.onCompletionListener?.onCompletion(null)
            }

            // Como o usuário na tela: digita o servidor no wizard e conecta.
            val url = tela.findViewById<EditText?>(R.id.editWizardUrl)
            if (!digitou && url?.isShown == true) {
                url.setText(servidor)
                tela.findViewById<Button>(R.id.btnWizardConectar).performClick()
                digitou = true
            }

            val logs = ShadowLog.getLogs().toList()
            logs.drop(logsVistos).filter { it.tag.startsWith("BelviVio") }.forEach { println("${it.tag}: ${it.msg}") }
            logsVistos = logs.size
            val agoraTextos = views(tela.window.decorView).filterIsInstance<TextView>()
                .filter { it.isShown && it.text.isNotBlank() }.joinToString(" | ") { it.text }
            if (agoraTextos != textos) println("[tela ${tela.javaClass.simpleName}] $agoraTextos")
            textos = agoraTextos
        }
    }

    /** Abre a activity do intent; a que estava na frente vai para o fundo. */
    @Suppress("UNCHECKED_CAST")
    private fun abrir(intent: Intent) {
        telas.lastOrNull()?.takeUnless { it.get().isFinishing }?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        telas += Robolectric.buildActivity(cls, intent).setup()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Duração do cabeçalho "mvhd" do MP4 (versão 0 ou 1), em ms. */
    private fun duracaoMs(f: File): Long {
        val b = ByteBuffer.wrap(f.readBytes())
        val i = String(b.array(), Charsets.ISO_8859_1).indexOf("mvhd")
        return if (b.get(i + 4).toInt() == 1) b.getLong(i + 28) * 1000 / b.getInt(i + 24)
        else (b.getInt(i + 20).toLong() and 0xffffffffL) * 1000 / b.getInt(i + 16)
    }
}
