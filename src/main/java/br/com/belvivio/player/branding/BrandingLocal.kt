/*
 * Resolves the instance's display name and logo, preferring values cached in Prefs and filesDir
 * and falling back to the app's bundled name and drawable.
 */
package br.com.belvivio.player.branding

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import br.com.belvivio.player.R
import br.com.belvivio.player.config.Prefs
import java.io.File

/** Logo e nome da INSTÂNCIA. Sem logo baixada, cai no logo padrão do app. */
object BrandingLocal {

    fun logoFile(ctx: Context) = File(ctx.filesDir, "branding-logo.png")

    fun nome(ctx: Context, prefs: Prefs): String =
        prefs.brandingName ?: ctx.getString(R.string.app_name)

    fun aplicarLogo(ctx: Context, img: ImageView) {
        val f = logoFile(ctx)
        // A missing file or one BitmapFactory cannot decode both give null, so the bundled logo is
        // shown.
        val bmp = f.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        if (bmp != null) img.setImageBitmap(bmp)
        else img.setImageResource(R.drawable.logo)
    }
}
