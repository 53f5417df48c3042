/*
 * Runs ApiClient against MockWebServer, checking how HTTP and network failures become ApiException
 * and how download resumes, restarts or finishes a .part file depending on the server's status
 * code.
 */
package br.com.belvivio.player.api

import br.com.belvivio.player.BaseTest
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiClientTest : BaseTest() {
    private val conteudo = "0123456789".toByteArray()
    private val sha = sha256(conteudo)

    private fun erro(bloco: () -> Unit) = assertThrows(ApiException::class.java, bloco)

    @Test
    fun erroHttpTrazOTextoDoServidorEFalhaDeRedeTemStatusZero() {
        // The 429 reply carries an "erro" field and the 500 reply is plain text, so both message
        // paths are covered.
        val s = servidor { if (it.path == "/api/pair/request") json("""{"erro":"limite atingido"}""", 429) else json("oops", 500) }
        val api = ApiClient(prefs)
        erro { api.pairRequest() }.let { assertEquals(429, it.status); assertEquals("limite atingido", it.message) }
        // When the body has no "erro" field, the message falls back to "HTTP <status>".
        erro { api.manifest() }.let { assertEquals(500, it.status); assertEquals("HTTP 500", it.message) }
        s.shutdown()
        // After shutdown the connection fails, which shows up as status 0.
        assertEquals(0, erro { api.manifest() }.status)
    }

    @Test
    fun downloadRetomaOPartConformeAResposta() {
        var resposta: (RecordedRequest) -> MockResponse = { MockResponse() }
        val ranges = mutableListOf<String?>()
        servidor { ranges += it.getHeader("Range"); resposta(it) }
        val api = ApiClient(prefs)
        val dest = File(app.filesDir, "a.img")
        val part = File(app.filesDir, "a.img.part")
        fun baixar(parcial: String) {
            part.writeText(parcial)
            api.download("/a", dest, sha)
            assertEquals("0123456789", dest.readText())
            assertFalse(part.exists())
        }
        resposta = { MockResponse().setResponseCode(206).setBody("3456789") }
        // A 206 reply is appended to the existing three bytes, giving the full ten.
        baixar("012") // 206 anexa ao .part
        resposta = { MockResponse().setBody("0123456789") }
        // A 200 reply ignores the partial content, even though a Range was sent.
        baixar("xyz") // 200 recomeça do zero
        resposta = { json("", 416) }
        // A 416 reply is accepted when the .part already holds the complete content with the
        // expected hash.
        baixar("0123456789") // 416 com .part completo e íntegro
        // The Range start is the .part length: "012" and "xyz" both give bytes=3-, and the full
        // ten-byte part gives bytes=10-.
        assertEquals(listOf("bytes=3-", "bytes=3-", "bytes=10-"), ranges)

        resposta = { MockResponse().setBody("corrompido") }
        dest.delete()
        // A hash mismatch fails with status 0 and leaves neither the .part nor the destination
        // file behind.
        assertEquals(0, erro { api.download("/a", dest, sha) }.status)
        assertFalse(part.exists())
        assertFalse(dest.exists())
    }
}
