/*
 * Wraps the private "belvivio" SharedPreferences as typed properties for the server address,
 * pairing data, the instance branding cache and one-time flags. Each setter writes with apply(),
 * so the new value is visible to later reads in this process at once, while the disk write
 * finishes in the background.
 */
package br.com.belvivio.player.config

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("belvivio", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", "")!!
        set(v) = sp.edit().putString("server_url", v.trim().trimEnd('/')).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var deviceName: String?
        get() = sp.getString("device_name", null)
        set(v) = sp.edit().putString("device_name", v).apply()

    /**
     * Drops only the token and device name; the server URL and branding cache stay.
     */
    fun clearPairing() = sp.edit().remove("token").remove("device_name").apply()

    // --- Branding da INSTÂNCIA — cache local ---
    var brandingName: String?
        get() = sp.getString("branding_name", null)
        set(v) = sp.edit().putString("branding_name", v).apply()

    /** URL da logo usada no último download — detecta troca de logo. */
    var brandingLogoUrl: String?
        get() = sp.getString("branding_logo_url", null)
        set(v) = sp.edit().putString("branding_logo_url", v).apply()

    /** Momento da última checagem de atualização. */
    var ultimaChecagemUpdate: Long
        get() = sp.getLong("ultima_checagem_update", 0L)
        set(v) = sp.edit().putLong("ultima_checagem_update", v).apply()

    /** Se o início automático já foi oferecido. */
    var autostartOferecido: Boolean
        get() = sp.getBoolean("autostart_oferecido", false)
        set(v) = sp.edit().putBoolean("autostart_oferecido", v).apply()
}
