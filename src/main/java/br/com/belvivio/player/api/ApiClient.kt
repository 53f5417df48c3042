package br.com.belvivio.player.api

import br.com.belvivio.player.config.Prefs
import br.com.belvivio.player.util.Logs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val prefs: Prefs) {

    private val json = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun url(path: String) = prefs.serverUrl + path

    private fun execute(request: Request): JSONObject {
        try {
            // Non-2xx responses become ApiException with the server's "erro" text, or "HTTP
            // <code>" when it is absent or unparsable. A blank successful body yields an empty
            // object.
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val erro = try { JSONObject(body).optString("erro", "") } catch (e: Exception) { "" }
                    throw ApiException(resp.code, erro.ifEmpty { "HTTP ${resp.code}" })
                }
                return if (body.isBlank()) JSONObject() else JSONObject(body)
            }
        } catch (e: ApiException) {
            // Rethrown as is, so the HTTP status is not replaced by the status 0 used for network
            // failures.
            throw e
        } catch (e: Exception) {
            throw ApiException(0, e.message ?: "Falha de rede")
        }
    }

    private fun post(path: String, body: JSONObject, withToken: Boolean = false): JSONObject {
        val req = Request.Builder()
            .url(url(path))
            .post(body.toString().toRequestBody(json))
        // With no stored token the header is still sent, with an empty value.
        if (withToken) req.header("X-Device-Token", prefs.token ?: "")
        return execute(req.build())
    }

    /** Branding do servidor em [baseUrl]. Não exige token. */
    fun brandingDe(baseUrl: String): JSONObject {
        // Trimming the trailing slash avoids "//api/branding" when the base URL ends with "/".
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/branding").build()
        return execute(req)
    }

    /** Branding do servidor configurado. */
    fun branding(): JSONObject = brandingDe(prefs.serverUrl)

    /** Versão mais recente do APK publicada neste servidor. */
    fun appLatest(): JSONObject {
        val req = Request.Builder().url(url("/api/app/latest")).build()
        return execute(req)
    }

    /** Baixa um arquivo simples do servidor, sem sha256/manifest. */
    fun baixarArquivoSimples(pathUrl: String, dest: File) {
        try {
            val req = Request.Builder().url(url(pathUrl)).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "HTTP ${resp.code}")
                FileOutputStream(dest).use { out -> resp.body!!.byteStream().copyTo(out) }
            }
        } catch (e: ApiException) {
            // Unlike download(), a partial file is always removed here, so there is no resumption.
            dest.delete(); throw e
        } catch (e: Exception) {
            dest.delete(); throw ApiException(0, e.message ?: "Falha no download")
        }
    }

    // --- Pareamento ---
    fun pairRequest(): JSONObject = post("/api/pair/request", JSONObject())
    fun pairPoll(code: String): JSONObject =
        post("/api/pair/poll", JSONObject().put("pairing_code", code))

    // --- Autenticado ---
    fun manifest(): JSONObject {
        val req = Request.Builder()
            .url(url("/api/device/manifest"))
            .header("X-Device-Token", prefs.token ?: "")
            .build()
        return execute(req)
    }

    fun heartbeat(body: JSONObject): JSONObject = post("/api/device/heartbeat", body, withToken = true)

    fun playbackLog(registros: JSONArray): JSONObject =
        post("/api/device/playback-log", JSONObject().put("registros", registros), withToken = true)

    /**
     * Baixa o arquivo com retomada (HTTP Range). Grava em "<dest>.part" e só renomeia para [dest]
     * após o sha256 bater.
     * Em falha de rede, NÃO apaga o .part: a próxima tentativa envia "Range: bytes=N-" e, se o
     * servidor devolver só o restante (206), anexa ao que já foi recebido. Se o servidor ignorar
     * o Range (200), recomeça do zero.
     * O hash é SEMPRE validado sobre o arquivo inteiro (incluindo a parte reaproveitada).
     */
    fun download(pathUrl: String, dest: File, expectedSha256: String) {
        val part = File(dest.parentFile, dest.name + ".part")
        val req = Request.Builder().url(url(pathUrl)).header("X-Device-Token", prefs.token ?: "")
        // The resume offset is the .part length: a 40000-byte .part sends "Range: bytes=40000-".
        val resumeFrom = if (part.exists()) part.length() else 0L
        if (resumeFrom > 0) req.header("Range", "bytes=$resumeFrom-")
        try {
            http.newCall(req.build()).execute().use { resp ->
                // 416: o .part já tem o arquivo inteiro.
                if (resp.code == 416 && resumeFrom > 0) {
                    // A 416 on a resumed request means nothing lies past the .part length, so the
                    // .part is treated as complete but is promoted only if its hash matches.
                    if (sha256(part).equals(expectedSha256, ignoreCase = true)) {
                        if (dest.exists()) dest.delete()
                        if (!part.renameTo(dest)) throw ApiException(0, "Não foi possível mover o arquivo baixado")
                        Logs.log("Download", "OK (retomado de .part completo): ${dest.name}")
                        return
                    }
                    // A wrong hash here means the bytes are unusable; deleting them makes the next
                    // attempt send no Range.
                    part.delete(); throw ApiException(416, "Arquivo parcial inválido descartado — recomeçando")
                }
                if (!resp.isSuccessful) throw ApiException(resp.code, "HTTP ${resp.code}")
                // Append only when a 206 answers a Range this call actually sent; a 200 carries
                // the whole file and would duplicate bytes if appended.
                val append = resp.code == 206 && resumeFrom > 0
                if (!append && part.exists()) part.delete()  // 200 = servidor ignorou o Range
                resp.body!!.byteStream().use { input ->
                    FileOutputStream(part, append).use { out -> input.copyTo(out, 64 * 1024) }
                }
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // NÃO apaga o .part — ele guarda os bytes já recebidos para a retomada na próxima tentativa.
            throw ApiException(0, e.message ?: "Falha no download")
        }
        // Runs only after the body was fully written, and covers resumed plus new bytes together.
        if (!sha256(part).equals(expectedSha256, ignoreCase = true)) {
            part.delete()   // hash ruim = corrompido de verdade → recomeça do zero
            throw ApiException(0, "Hash inválido (arquivo corrompido no download)")
        }
        // passou: promove .part -> nome limpo
        if (dest.exists()) dest.delete()
        // If the rename fails, the verified .part stays and is reused as complete on the next
        // attempt.
        if (!part.renameTo(dest)) throw ApiException(0, "Não foi possível mover o arquivo baixado")
        Logs.log("Download", "OK: ${dest.name} (${dest.length()} bytes)")
    }

    companion object {
        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = fis.read(buf)
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // 32 digest bytes become 64 lowercase hex characters. Callers compare them ignoring
            // case.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
