package br.com.belvivio.player.autostart

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

import br.com.belvivio.player.pairing.PairingActivity
import br.com.belvivio.player.util.Logs

/**
 * Início automático: o sistema conecta o serviço de acessibilidade habilitado quando o
 * aparelho liga, e o serviço abre o app (que segue para o player se já estiver pareado).
 */
class AutostartService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        Logs.log("Autostart", "Serviço conectado — abrindo o player")
        startActivity(Intent(this, PairingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
