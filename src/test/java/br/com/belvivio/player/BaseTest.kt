package br.com.belvivio.player

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.sync.SyncEngine
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base dos testes: runner que instala os providers, servidor MockWebServer e limpeza dos singletons. */
@RunWith(ProvidersRunner::class)
abstract class BaseTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs by lazy { Prefs(app) }
    private var server: MockWebServer? = null

    /** Sobe um servidor que responde por [rotas] (404 quando devolve null) e aponta o app para ele. */
    fun servidor(rotas: (RecordedRequest) -> MockResponse?): MockWebServer =
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = rotas(request) ?: MockResponse().setResponseCode(404)
            }
            start()
            server = this
            prefs.serverUrl = url("/").toString()
        }

    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    /** Roda o looper principal até [cond] valer (as chamadas de rede correm em outras threads). */
    fun esperar(cond: () -> Boolean) {
        val limite = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condição não atingida")
    }

    @After
    fun limpar() {
        server?.shutdown()
        WorkManagerReset.reset()
        SyncEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // O FileProvider guarda em cache a pasta files/ do primeiro teste.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
