/*
 * Checks that BrandingSync stores the product name and downloads the logo only when its URL
 * changes or the local file is missing, and that a null logo removes the file and falls back to
 * the bundled drawable.
 */
package br.com.belvivio.player.branding

import android.widget.ImageView
import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.R
import br.com.belvivio.player.api.ApiClient
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrandingTest : BaseTest() {

    @Test
    fun guardaNomeELogoEsoRebaixaQuandoAUrlMudaOuOArquivoSome() {
        // Typed Any so the test can later swap it for JSONObject.NULL.
        var logo: Any = "/l1.png"
        val logos = CopyOnWriteArrayList<String>()
        servidor {
            if (it.path == "/api/branding") json(JSONObject().put("product_name", "Loja Centro").put("logos", JSONObject().put("branca", logo)).toString())
            else MockResponse().setBody("logo ${it.path}").also { _ -> logos += it.path!! }
        }
        val api = ApiClient(prefs)
        val arquivo = BrandingLocal.logoFile(app)
        BrandingSync.atualizar(app, prefs, api)
        assertEquals("Loja Centro", BrandingLocal.nome(app, prefs))
        assertEquals("logo /l1.png", arquivo.readText())
        BrandingSync.atualizar(app, prefs, api)
        arquivo.delete()
        BrandingSync.atualizar(app, prefs, api)
        logo = "/l2.png"
        BrandingSync.atualizar(app, prefs, api)
        // Trace: first call downloads l1; second call sees the same URL and the file present, so
        // no download; after the delete l1 is fetched again; the new URL fetches l2.
        assertEquals(listOf("/l1.png", "/l1.png", "/l2.png"), logos)

        logo = JSONObject.NULL
        BrandingSync.atualizar(app, prefs, api)
        assertFalse(arquivo.exists())
        assertNull(prefs.brandingLogoUrl)
        val img = ImageView(app)
        BrandingLocal.aplicarLogo(app, img)
        // With no stored logo, aplicarLogo shows R.drawable.logo.
        assertEquals(R.drawable.logo, shadowOf(img.drawable).createdFromResId)
    }
}
