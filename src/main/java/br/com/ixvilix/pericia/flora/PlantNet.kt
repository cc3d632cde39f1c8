package br.com.ixvilix.pericia.flora

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import br.com.ixvilix.pericia.laudo.LaudoPdf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Identificação automática de plantas pelo Pl@ntNet.
 *
 * - API DIRETA: as fotos vão do celular do perito ao servidor do Pl@ntNet.
 * - CHAVE PRÓPRIA de cada perito, guardada nas preferências do aplicativo.
 * - FALHA É ESTADO: cada problema vira uma [Falha] com mensagem legível; sem internet,
 *   a consulta às listas pelo nome continua valendo.
 */
object PlantNet {

    private const val PREFS = "pericia_prefs"
    private const val K_CHAVE = "plantnet_chave"

    /** Endereço da API; uma execução local aponta para outro servidor. */
    @Volatile
    var URL_API = "https://my-api.plantnet.org/v2/identify/all"

    /** Página onde o próprio perito obtém a chave. */
    const val URL_CHAVE = "https://my.plantnet.org/"

    /** Limite de fotos por identificação. */
    const val MAX_FOTOS = 5

    fun chave(contexto: Context): String =
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_CHAVE, "") ?: ""

    fun salvarChave(contexto: Context, chave: String) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(K_CHAVE, chave.trim()).apply()
    }

    /** Checagem de formato: a chave tem de 16 a 64 caracteres alfanuméricos. */
    fun chaveParece(chave: String): Boolean =
        chave.trim().matches(Regex("[A-Za-z0-9]{16,64}"))

    /**
     * Redimensiona a foto para no máximo [LADO_MAX] px no lado maior e a comprime
     * em JPEG antes do envio.
     */
    private const val LADO_MAX = 1280

    fun prepararFoto(original: File): ByteArray {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.absolutePath, opts)
        val maior = maxOf(opts.outWidth, opts.outHeight)
        var amostra = 1
        // Halves the decode while the image would still be at least LADO_MAX afterwards, so the
        // decoded side never falls below LADO_MAX. A 4000 px side gives a sample of 2 (2000 px),
        // because 4000/4 = 1000 is already under 1280.
        while (maior / (amostra * 2) >= LADO_MAX) amostra *= 2
        val bruto = LaudoPdf.decodificarOrientado(original, amostra)
            ?: throw Falha("Não consegui abrir a foto.")
        // Only shrinks, never enlarges. For a 2000 px side the scale is 0.64, which brings it to
        // 1280.
        val escala = LADO_MAX.toFloat() / maxOf(bruto.width, bruto.height)
        val pronto = if (escala < 1f)
            Bitmap.createScaledBitmap(bruto, (bruto.width * escala).toInt(), (bruto.height * escala).toInt(), true)
        else bruto
        return ByteArrayOutputStream().use { saida ->
            pronto.compress(Bitmap.CompressFormat.JPEG, 85, saida)
            // When no scaling happened, pronto is the same object as bruto, so recycling both
            // would hit it twice. Both are recycled only after compress.
            if (pronto !== bruto) pronto.recycle()
            bruto.recycle()
            saida.toByteArray()
        }
    }

    internal fun url(chave: String): String =
        "$URL_API?api-key=${URLEncoder.encode(chave, "UTF-8")}" +
            "&lang=pt&nb-results=5&include-related-images=false"

    data class Candidato(
        val nome: String,
        val autor: String,
        val genero: String,          // gênero da API ou, na falta, a primeira palavra do nome
        val familia: String,
        val nomesPopulares: List<String>,
        val score: Double,           // confiança devolvida pela API
        val gbifId: String?,         // identificador no GBIF, se houver
    )

    data class Resultado(val candidatos: List<Candidato>, val restantesHoje: Int?)

    enum class Orgao(val api: String, val rotulo: String) {
        AUTO("auto", "Automático"),
        FOLHA("leaf", "Folha"),
        FLOR("flower", "Flor"),
        FRUTO("fruit", "Fruto"),
        CASCA("bark", "Casca"),
        PORTE("habit", "Planta inteira"),
    }

    /**
     * Envia as fotos, cada qual com o órgão que mostra, e devolve os candidatos.
     * BLOQUEANTE: chame em thread de rede. [fotos] traz, para cada uma, os BYTES JÁ
     * PREPARADOS e o órgão.
     */
    fun identificar(chave: String, fotos: List<Pair<ByteArray, Orgao>>): Resultado {
        // Breaking this throws IllegalArgumentException, not Falha.
        require(fotos.isNotEmpty() && fotos.size <= MAX_FOTOS)
        // A random boundary is unlikely to occur inside the JPEG bytes, where it would cut a part
        // short.
        val fronteira = "----chao${UUID.randomUUID().toString().replace("-", "")}"
        val conexao = (URL(url(chave)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 40_000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$fronteira")
        }
        try {
            // use closes the stream, sending the whole body before responseCode is read.
            conexao.outputStream.buffered().use { saida ->
                fun linha(t: String) = saida.write((t + "\r\n").toByteArray(Charsets.UTF_8))
                fotos.forEachIndexed { i, (bytes, _) ->
                    linha("--$fronteira")
                    linha("Content-Disposition: form-data; name=\"images\"; filename=\"foto$i.jpg\"")
                    linha("Content-Type: image/jpeg")
                    linha("")
                    saida.write(bytes)
                    // The CRLF after the bytes closes the part before the next boundary line.
                    linha("")
                }
                // The organs go after all the images and in the same order, so position pairs each
                // photo with its organ.
                fotos.forEach { (_, orgao) ->
                    linha("--$fronteira")
                    linha("Content-Disposition: form-data; name=\"organs\"")
                    linha("")
                    linha(orgao.api)
                }
                // The trailing "--" ends the multipart body.
                linha("--$fronteira--")
            }
            val codigo = conexao.responseCode
            // errorStream can be null, which leaves the body as "".
            val corpo = (if (codigo in 200..299) conexao.inputStream else conexao.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            return when {
                codigo in 200..299 -> interpretar(JSONObject(corpo))
                // Nenhuma espécie encontrada: resultado vazio, não é erro.
                codigo == 404 -> Resultado(emptyList(), null)
                codigo == 401 || codigo == 403 ->
                    throw Falha("O Pl@ntNet recusou a chave. Confira se ela foi colada inteira (my.plantnet.org → sua conta → chave da API).")
                codigo == 429 ->
                    throw Falha("A cota diária gratuita desta chave acabou. Ela renova no dia seguinte.")
                codigo == 413 ->
                    throw Falha("Fotos grandes demais para o Pl@ntNet. Tente com menos fotos.")
                codigo == 400 ->
                    throw Falha("O Pl@ntNet não aceitou as fotos (${mensagemDe(corpo) ?: "pedido inválido"}).")
                else -> throw Falha("O Pl@ntNet não respondeu agora (código $codigo). Tente de novo em instantes.")
            }
        } catch (e: IOException) {
            throw Falha("Sem conexão com o Pl@ntNet. A identificação precisa de internet; a consulta às listas pelo nome funciona sem.")
        } catch (e: JSONException) {
            throw Falha("O Pl@ntNet devolveu uma resposta que não consegui ler. Tente de novo em instantes.")
        } finally {
            conexao.disconnect()
        }
    }

    /**
     * A body that is not JSON, or has a blank message, gives null, so the caller's fallback text
     * is used.
     */
    private fun mensagemDe(corpo: String): String? =
        runCatching { JSONObject(corpo).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Converte a resposta JSON da API em [Resultado]. */
    internal fun interpretar(json: JSONObject): Resultado {
        val lista = json.optJSONArray("results") ?: JSONArray()
        val candidatos = (0 until lista.length()).mapNotNull { i ->
            val r = lista.getJSONObject(i)
            // Entries without species or with a blank name are dropped.
            val especie = r.optJSONObject("species") ?: return@mapNotNull null
            val nome = especie.optString("scientificNameWithoutAuthor")
            if (nome.isBlank()) return@mapNotNull null
            val populares = especie.optJSONArray("commonNames")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            } ?: emptyList()
            Candidato(
                nome = nome,
                autor = especie.optString("scientificNameAuthorship"),
                genero = especie.optJSONObject("genus")?.optString("scientificNameWithoutAuthor")
                    ?.takeIf { it.isNotBlank() } ?: nome.substringBefore(' '),
                familia = especie.optJSONObject("family")?.optString("scientificNameWithoutAuthor") ?: "",
                nomesPopulares = populares.distinct().take(4),
                score = r.optDouble("score", 0.0),
                gbifId = r.optJSONObject("gbif")?.optString("id")?.takeIf { it.isNotBlank() && it != "null" },
            )
        }
        return Resultado(
            candidatos = candidatos,
            restantesHoje = if (json.has("remainingIdentificationRequests"))
                json.optInt("remainingIdentificationRequests") else null,
        )
    }

    /** Falha com mensagem legível para o perito. */
    class Falha(mensagem: String) : Exception(mensagem)
}
