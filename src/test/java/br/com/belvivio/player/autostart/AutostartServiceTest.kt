/*
 * Checks that the manifest registers AutostartService as an accessibility service, that connecting
 * it opens PairingActivity in a new task, and that PlayerActivity opens the accessibility settings
 * only the first time it is created.
 */
package br.com.belvivio.player.autostart

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.pairing.PairingActivity
import br.com.belvivio.player.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AutostartServiceTest : BaseTest() {

    @Test
    fun servicoRegistradoAbreOAppAoConectar() {
        val achados = app.packageManager.queryIntentServices(
            Intent("android.accessibilityservice.AccessibilityService").setPackage(app.packageName), PackageManager.GET_META_DATA
        )
        assertEquals(AutostartService::class.java.name, achados.single().serviceInfo.name)
        val svc = Robolectric.setupService(AutostartService::class.java)
        // Called through reflection because onServiceConnected is protected.
        AutostartService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, aberta.component!!.className)
        // The intent is started from a service, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun playerOfereceOInicioAutomaticoSoUmaVez() {
        prefs.token = "tok"
        val primeira = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(primeira).nextStartedActivity.action)
        val segunda = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // The second activity reads the same prefs, where the first one already set
        // autostartOferecido.
        assertNull(shadowOf(segunda).nextStartedActivity)
    }
}
