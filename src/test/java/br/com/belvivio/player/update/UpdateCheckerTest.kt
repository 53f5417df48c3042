/*
 * Robolectric tests for UpdateChecker.verificar against a mock server that publishes version 17
 * with a chosen SHA-256 and counts each APK download. With a matching hash, the APK is saved under
 * filesDir/updates and opened through the FileProvider, and a repeat call does nothing. Without
 * install permission, only the older APK is deleted. A wrong hash leaves no file and starts no
 * installer.
 */
package br.com.belvivio.player.update

import android.content.Intent
import br.com.belvivio.player.BaseTest
import br.com.belvivio.player.api.ApiClient
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateCheckerTest : BaseTest() {
    /**
     * Records each APK request; a thread-safe list because the mock server answers requests on its
     * own threads.
     */
    private val apks = CopyOnWriteArrayList<String>()
    private val dir by lazy { File(app.filesDir, "updates").apply { mkdirs() } }

    private fun publicar(sha: String) = servidor {
        when (it.path) {
            "/api/app/latest" -> json("""{"version_code":17,"version_name":"1.6.0","url":"/apk","sha256":"$sha"}""")
            "/apk" -> MockResponse().setBody("APK 17").also { _ -> apks += "/apk" }
            else -> null
        }
    }

    private fun verificar(forcar: Boolean = false) = UpdateChecker.verificar(app, prefs, ApiClient(prefs), forcar)

    @Test
    fun versaoNovaBaixaConfereEInstalaUmaVezACada6h() {
        // The uppercased digest must still pass, so the hash comparison cannot depend on letter
        // case.
        publicar(sha256("APK 17".toByteArray()).uppercase())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        verificar()
        assertEquals("APK 17", File(dir, "belvivio-17.apk").readText())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://br.com.belvivio.player.fileprovider/updates/belvivio-17.apk", intent.data.toString())
        // A second unforced call neither downloads nor starts the installer again.
        verificar()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, apks.size)
    }

    @Test
    fun semPermissaoSoApagaOsJaInstaladosEHashErradoApagaOArquivo() {
        // "00" never matches the digest of "APK 17".
        publicar("00")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // estado estático do Robolectric
        val instalada = File(dir, "belvivio-16.apk").apply { writeText("velho") }
        verificar()
        assertFalse(instalada.exists())
        assertTrue(apks.isEmpty())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Forcing allows the download, but the hash mismatch deletes the file.
        verificar(forcar = true)
        assertEquals(1, apks.size)
        assertFalse(File(dir, "belvivio-17.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
