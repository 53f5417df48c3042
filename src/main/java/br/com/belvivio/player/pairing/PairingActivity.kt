/*
 * Chooses between three paths on startup: with a stored token it jumps straight to the player;
 * without one it shows either the URL wizard or the pairing screen, depending on whether a server
 * URL is saved. The wizard checks a typed address by fetching branding from it and, only if that
 * succeeds, saves it and hands off to iniciarPareamento. iniciarPareamento owns loopJob, which
 * runs fluxoPareamento. That loop is started from onStart and cancelled in onStop, when the wizard
 * is shown, and before every restart. A successful poll writes the token and device name to prefs
 * and leaves for PlayerActivity.
 */
package br.com.belvivio.player.pairing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import br.com.belvivio.player.R
import br.com.belvivio.player.api.ApiClient
import br.com.belvivio.player.api.ApiException
import br.com.belvivio.player.branding.BrandingLocal
import br.com.belvivio.player.branding.BrandingSync
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.player.PlayerActivity
import br.com.belvivio.player.util.Logs

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de pareamento + wizard de primeiro uso.
 *
 * Sem servidor configurado: pede a URL no wizard e valida buscando a marca
 * do servidor. Com servidor: faz o loop de pareamento — pede um código,
 * exibe, faz poll a cada 4s até o monitor ser pareado. O painel do servidor
 * permite trocar a URL.
 */
class PairingActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    /**
     * Tracks the one running pairing loop. Each start cancels the previous job first, so two loops
     * never poll at once or overwrite txtCodigo with different codes.
     */
    private var loopJob: Job? = null

    private lateinit var imgLogo: ImageView
    private lateinit var grupoWizard: LinearLayout
    private lateinit var grupoPareamento: LinearLayout
    private lateinit var painelServidor: LinearLayout
    private lateinit var editWizardUrl: EditText
    private lateinit var txtWizardStatus: TextView
    private lateinit var txtCodigo: TextView
    private lateinit var txtInstrucao: TextView
    private lateinit var editServidor: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = ApiClient(prefs)
        // Returning before setContentView leaves every lateinit view unassigned, so later code
        // must repeat this token check before touching them.
        if (prefs.token != null) {
            irParaPlayer()
            return
        }
        setContentView(R.layout.activity_pairing)

        imgLogo = findViewById(R.id.imgLogo)
        grupoWizard = findViewById(R.id.grupoWizard)
        grupoPareamento = findViewById(R.id.grupoPareamento)
        painelServidor = findViewById(R.id.painelServidor)
        editWizardUrl = findViewById(R.id.editWizardUrl)
        txtWizardStatus = findViewById(R.id.txtWizardStatus)
        txtCodigo = findViewById(R.id.txtCodigo)
        txtInstrucao = findViewById(R.id.txtInstrucao)
        editServidor = findViewById(R.id.editServidor)

        BrandingLocal.aplicarLogo(this, imgLogo)

        findViewById<Button>(R.id.btnWizardConectar).setOnClickListener { conectarWizard() }
        findViewById<Button>(R.id.btnSalvarServidor).setOnClickListener {
            // Saving a new URL restarts pairing against it; the old loop is cancelled inside
            // iniciarPareamento, and the code shown is replaced by one from the new server.
            prefs.serverUrl = editServidor.text.toString()
            Logs.log("Pairing", "URL do servidor alterada para ${prefs.serverUrl}")
            iniciarPareamento()
        }
    }

    override fun onStart() {
        super.onStart()
        // Same guard as onCreate: with a token, the views may never have been assigned.
        if (prefs.token != null) return
        if (prefs.serverUrl.isBlank()) mostrarWizard() else iniciarPareamento()
    }

    override fun onStop() {
        super.onStop()
        // Stops polling while the screen is hidden. The next onStart launches a new loop, which
        // requests a fresh code rather than resuming the old one.
        loopJob?.cancel()
    }

    private fun mostrarWizard() {
        loopJob?.cancel()
        grupoWizard.visibility = View.VISIBLE
        grupoPareamento.visibility = View.GONE
        painelServidor.visibility = View.GONE
    }

    private fun conectarWizard() {
        var url = editWizardUrl.text.toString().trim()
        if (url.isBlank()) return
        // Aceita digitar só o host: assume https.
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        url = url.trimEnd('/')

        txtWizardStatus.setText(R.string.wizard_testando)
        lifecycleScope.launch {
            try {
                // If this call throws, the catch below shows the error and prefs.serverUrl keeps
                // its previous value; the URL is saved only after branding answers.
                val marca = withContext(Dispatchers.IO) { api.brandingDe(url) }
                prefs.serverUrl = url
                // Já aproveita para guardar a marca ao validar a URL.
                withContext(Dispatchers.IO) { runCatching { BrandingSync.atualizar(applicationContext, prefs, api) } }
                BrandingLocal.aplicarLogo(this@PairingActivity, imgLogo)
                Logs.log("Wizard", "Conectado a $url (${marca.optString("product_name")})")
                iniciarPareamento()
            } catch (e: Exception) {
                txtWizardStatus.text = "Não foi possível conectar: ${e.message}"
            }
        }
    }

    private fun iniciarPareamento() {
        grupoWizard.visibility = View.GONE
        grupoPareamento.visibility = View.VISIBLE
        painelServidor.visibility = View.VISIBLE
        editServidor.setText(prefs.serverUrl)
        loopJob?.cancel()
        loopJob = lifecycleScope.launch { fluxoPareamento() }
        // Atualiza o branding vindo do servidor, em paralelo ao pareamento.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                BrandingSync.atualizar(applicationContext, prefs, api)
                withContext(Dispatchers.Main) { BrandingLocal.aplicarLogo(this@PairingActivity, imgLogo) }
            }
        }
    }

    private suspend fun fluxoPareamento() {
        while (coroutineContext.isActive) {
            txtInstrucao.setText(R.string.pareamento_conectando)
            // Pede o código, repetindo a cada 5s enquanto o servidor estiver indisponível.
            val pairingCode = run {
                var codigo: String? = null
                while (codigo == null) {
                    try {
                        codigo = withContext(Dispatchers.IO) { api.pairRequest().getString("pairing_code") }
                    } catch (e: ApiException) {
                        Logs.log("Pairing", "Servidor indisponível: ${e.message}")
                        txtInstrucao.setText(R.string.pareamento_erro_servidor)
                        delay(5000)
                    }
                }
                codigo
            }
            txtCodigo.text = pairingCode
            txtInstrucao.setText(R.string.pareamento_instrucao)
            Logs.log("Pairing", "Código exibido: $pairingCode")

            // Poll até parear ou o código expirar (404 → renova do início).
            var expirado = false
            while (!expirado && coroutineContext.isActive) {
                // The wait comes before each poll, so the new code stays on screen for 4 s before
                // the first check.
                delay(4000)
                try {
                    val res = withContext(Dispatchers.IO) { api.pairPoll(pairingCode) }
                    // A reply without paired true keeps the same code and switches the text to the
                    // waiting message.
                    if (res.optBoolean("paired")) {
                        prefs.token = res.getString("token")
                        prefs.deviceName = res.getJSONObject("device").optString("name")
                        Logs.log("Pairing", "Pareado como '${prefs.deviceName}'")
                        irParaPlayer()
                        return
                    }
                    txtInstrucao.setText(R.string.pareamento_aguardando)
                } catch (e: ApiException) {
                    // A 404 ends the inner loop, and the outer loop requests a new code. Any other
                    // status keeps polling the same code after the next 4 s wait.
                    if (e.status == 404) expirado = true else continue
                }
            }
        }
    }

    private fun irParaPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        // Finishing removes this screen, so going back from the player does not return to pairing.
        finish()
    }
}
