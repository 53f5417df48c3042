package br.com.belvivio.player.branding

import android.content.Context
import br.com.belvivio.player.api.ApiClient
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.util.Logs
import org.json.JSONObject

/** Sincroniza logo + nome de marca da INSTÂNCIA. Só re-baixa a logo quando a URL
 *  muda ou o arquivo local não existe. */
object BrandingSync {
    fun atualizar(ctx: Context, prefs: Prefs, api: ApiClient) {
        val data: JSONObject = api.branding()
        // A blank or JSON null product_name is stored as null, so nome() falls back to the app name.
        prefs.brandingName = data.takeIf { !it.isNull("product_name") }?.optString("product_name")
            ?.takeIf { it.isNotBlank() }

        val alvo = data.optJSONObject("logos")
            ?.takeIf { !it.isNull("branca") }?.getString("branca")
        val arquivo = BrandingLocal.logoFile(ctx)
        when {
            // A missing "logos" object or a JSON null "branca" means no logo: forget the URL and
            // delete the local file.
            alvo == null -> { prefs.brandingLogoUrl = null; arquivo.delete() }
            alvo != prefs.brandingLogoUrl || !arquivo.exists() -> {
                api.baixarArquivoSimples(alvo, arquivo)
                // The URL is saved only after the download returns, so if it throws, the next call
                // retries.
                prefs.brandingLogoUrl = alvo
                Logs.log("Branding", "Logo da instância atualizada")
            }
        }
    }
}
