package br.com.belvivio.player.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import br.com.belvivio.player.BuildConfig
import br.com.belvivio.player.api.ApiClient
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.util.Logs
import java.io.File

/**
 * Auto-update da APK: confere a versão mais recente no máximo 1x a cada 6h (ou quando
 * forçado). Se a versão do servidor for nova: baixa a APK e dispara a instalação via
 * FileProvider + ACTION_VIEW.
 *
 * A atualização em si pode exigir o "install from unknown sources" do app: se ainda
 * não está concedido, loga e orienta; ao conceder, a próxima verificação instala.
 */
object UpdateChecker {
    private const val INTERVALO_MS = 6 * 60 * 60 * 1000L

    fun verificar(context: Context, prefs: Prefs, api: ApiClient, forcar: Boolean = false) {
        try {
            limparJaInstalados(context)
            val agora = System.currentTimeMillis()
            if (!forcar && agora - prefs.ultimaChecagemUpdate < INTERVALO_MS) return
            prefs.ultimaChecagemUpdate = agora

            val latest = api.appLatest()
            val codRemoto = latest.optInt("version_code", 0)
            val codAtual = BuildConfig.VERSION_CODE
            if (codRemoto <= codAtual) return
            Logs.log(
                "Update",
                "Versão nova disponível: ${latest.optString("version_name", "?")} " +
                    "($codRemoto) — atual ${BuildConfig.VERSION_NAME} ($codAtual)",
            )

            if (!podeInstalar(context)) {
                Logs.log(
                    "Update",
                    "Sem permissão para instalar apps — conceder em Configurações > Apps > " +
                        "Acesso especial",
                )
                return
            }

            val dir = File(context.filesDir, "updates").apply { mkdirs() }
            val arquivo = File(dir, "belvivio-$codRemoto.apk")
            val sha = latest.optString("sha256", "")
            val jaBaixado = arquivo.exists() &&
                (sha.isBlank() || ApiClient.sha256(arquivo).equals(sha, ignoreCase = true))
            if (!jaBaixado) {
                Logs.log("Update", "Baixando a atualização…")
                api.baixarArquivoSimples(latest.optString("url", "/app/download"), arquivo)
                if (sha.isNotBlank() && !ApiClient.sha256(arquivo).equals(sha, true)) {
                    arquivo.delete()
                    Logs.log("Update", "Download corrompido (hash não confere) — tentará de novo depois")
                    return
                }
            }
            limparAntigos(arquivo)
            instalar(context, arquivo)
        } catch (e: Exception) {
            Logs.log("Update", "Verificação falhou: ${e.message}")
        }
    }

    private fun podeInstalar(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    private fun instalar(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apk,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
        Logs.log("Update", "Instalação iniciada (${apk.name})")
    }

    /** Mantém só o APK atual — os das versões antigas não servem mais. */
    private fun limparAntigos(manter: File) {
        manter.parentFile?.listFiles()?.forEach { if (it.name != manter.name) it.delete() }
    }

    /**
     * Limpa APKs de versões já instaladas: se a versão em execução já alcançou
     * (ou passou) o código do arquivo baixado, aquele APK não serve mais e é removido
     * de `updates/`.
     */
    private fun limparJaInstalados(context: Context) {
        val dir = File(context.filesDir, "updates")
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach { f ->
            val cod = f.name.removePrefix("belvivio-").removeSuffix(".apk").toIntOrNull() ?: return@forEach
            if (cod <= BuildConfig.VERSION_CODE) {
                f.delete()
                Logs.log("Update", "APK da versão $cod removido (já instalada)")
            }
        }
    }
}
