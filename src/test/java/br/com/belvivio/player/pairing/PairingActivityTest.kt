/*
 * Runs PairingActivity against MockWebServer: the wizard saves a server URL only after the server
 * answers, an expired code is renewed, a successful poll stores the token and device name and
 * opens the player, an existing token skips pairing, and the server panel switches URL and pairs
 * again.
 */
package br.com.belvivio.player.pairing

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.R
import br.com.belvivio.player.player.PlayerActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PairingActivityTest : BaseTest() {

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun iniciar() = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
    private fun PairingActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PairingActivity.conectar(url: String) {
        findViewById<EditText>(R.id.editWizardUrl).setText(url)
        findViewById<Button>(R.id.btnWizardConectar).performClick()
    }

    @Test
    fun wizardGuardaAUrlQueRespondeEComecaOPareamento() {
        servidor { if (it.path == "/api/pair/request") json("""{"pairing_code":"ABC123"}""") else json("{}") }
        val url = prefs.serverUrl
        // An empty serverUrl makes the activity show the wizard.
        prefs.serverUrl = ""
        val act = iniciar()
        act.conectar("  ")
        // Blank input is ignored without any status message.
        assertEquals("", act.texto(R.id.txtWizardStatus))
        act.conectar(url)
        esperar { act.texto(R.id.txtCodigo) == "ABC123" }
        // The URL is saved only after the pairing request answered with a code.
        assertEquals(url, prefs.serverUrl)
    }

    @Test
    fun wizardComServidorComFalhaMostraOErroEMantemAUrl() {
        servidor { json("""{"erro":"em manutenção"}""", 503) }
        val url = prefs.serverUrl
        prefs.serverUrl = ""
        val act = iniciar()
        act.conectar(url)
        esperar { act.texto(R.id.txtWizardStatus) == "Não foi possível conectar: em manutenção" }
        // A failing server shows the "erro" text and the URL stays unsaved.
        assertEquals("", prefs.serverUrl)
    }

    @Test
    fun codigoExpiradoERenovadoEPareamentoGuardaOTokenEAbreOPlayer() {
        // Each pair request takes the next code, so the renewal gets BBB222.
        val codigos = ArrayDeque(listOf("AAA111", "BBB222"))
        servidor {
            when (it.path) {
                "/api/pair/request" -> json("""{"pairing_code":"${codigos.removeFirst()}"}""")
                "/api/pair/poll" -> if (it.body.readUtf8().contains("AAA111")) null
                else json("""{"paired":true,"token":"tk","device":{"name":"Recepção"}}""")
                else -> null
            }
        }
        val act = iniciar()
        esperar { act.texto(R.id.txtCodigo) == "AAA111" }
        // Advances the main looper's clock so the scheduled poll runs; the AAA111 poll gets a 404
        // from the null route and the code is renewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        esperar { act.texto(R.id.txtCodigo) == "BBB222" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The BBB222 poll answers paired, so the activity stores the token and name, starts the
        // player and finishes.
        esperar { act.isFinishing }
        assertEquals("tk", prefs.token)
        assertEquals("Recepção", prefs.deviceName)
        assertEquals(PlayerActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun comTokenVaiDiretoParaOPlayer() {
        prefs.token = "tk"
        val act = iniciar()
        // With a token saved, the activity forwards to the player during setup and never shows a
        // code.
        assertTrue(act.isFinishing)
        assertEquals(PlayerActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun painelDoServidorTrocaAUrlEPareiaDeNovoNela() {
        // O segundo "servidor" é o mesmo MockWebServer sob o prefixo /b.
        servidor { json(if (it.path!!.startsWith("/b/")) """{"pairing_code":"BBB222"}""" else """{"pairing_code":"AAA111"}""") }
        // The new URL points at the same server under /b, so the routes can tell which base URL
        // was used.
        val nova = prefs.serverUrl + "/b"
        val act = iniciar()
        esperar { act.texto(R.id.txtCodigo) == "AAA111" }
        act.findViewById<EditText>(R.id.editServidor).setText(nova)
        act.findViewById<Button>(R.id.btnSalvarServidor).performClick()
        esperar { act.texto(R.id.txtCodigo) == "BBB222" }
        assertEquals(nova, prefs.serverUrl)
    }
}
