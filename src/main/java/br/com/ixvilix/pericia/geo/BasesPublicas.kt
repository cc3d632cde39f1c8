package br.com.ixvilix.pericia.geo

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * Consulta as Bases Públicas sobre a amostra e devolve, para cada uma, os
 * registros mais próximos, até [MAX_POR_BASE], já com os atributos legíveis.
 *
 * A consulta é feita por ENVELOPE ([minx, miny, maxx, maxy]), nunca por
 * ponto exato: o envelope cobre o erro de medição da coordenada.
 *
 * A distância calculada depois é até a FORMA (borda) da cobertura, não da
 * camada inteira; ponto dentro do polígono vale 0.
 *
 * Falha (sem rede, servidor fora do ar, resposta inválida) é tratada como
 * "sem consulta para esta base" e nunca como "não consta no polígono".
 */
object BasesPublicas {

    /** Uma base como descrita em bases_publicas.json. */
    data class Base(
        val id: String,
        val grupo: String,
        val titulo: String,
        val fonte: String,
        val tipo: String,
        val url: String,
        val camada: String?,
        val srs: String,
        val raioM: Double,
        val campos: List<Campo>,
    )

    data class Campo(
        val campo: String,
        val rotulo: String,
        val tipo: String?,
        val codigos: Map<String, String>,
    )

    /** Um registro de uma base: distância até ele e atributos→valor legíveis. */
    data class Achado(
        val distanciaM: Double,
        val atributos: List<Pair<String, String>>,
    )

    /**
     * An empty list in achados means the base answered with nothing in range. Only bases in
     * semResposta could not be consulted.
     */
    data class Resultado(
        val achados: Map<Base, List<Achado>>,
        val semResposta: List<Base>,
        val instante: Long,
    )

    const val MAX_POR_BASE = 5

    /** Quando definido, troca esquema e host das URLs do asset (uma execução local aponta para outro servidor). */
    @Volatile
    var SERVIDOR: String? = null

    private fun endereco(url: String): String =
        SERVIDOR?.let { url.replaceFirst(Regex("^[a-z]+://[^/]+"), it) } ?: url

    @Volatile
    private var cache: List<Base>? = null

    /**
     * An empty list from a failed read is cached too, so the asset is not read again while the
     * process lives.
     */
    fun carregar(contexto: Context): List<Base> = cache ?: try {
        ler(contexto.assets.open("bases/bases_publicas.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() })
    } catch (_: Throwable) {
        emptyList()
    }.also { cache = it }

    /** Leitura pura do JSON de bases. */
    internal fun ler(texto: String): List<Base> {
        val bases = JSONObject(texto).getJSONArray("bases")
        return (0 until bases.length()).map { i ->
            val b = bases.getJSONObject(i)
            val campos = b.getJSONArray("campos")
            val lista = (0 until campos.length()).map { j ->
                val c = campos.getJSONObject(j)
                val codigosObj = c.optJSONObject("codigos")
                Campo(
                    campo = c.getString("campo"),
                    rotulo = c.getString("rotulo"),
                    tipo = c.optString("tipo").ifBlank { null },
                    codigos = codigosObj?.keys()?.asSequence()
                        ?.associateWith { codigosObj.getString(it) }
                        ?: emptyMap(),
                )
            }
            Base(
                id = b.getString("id"),
                grupo = b.getString("grupo"),
                titulo = b.getString("titulo"),
                fonte = b.getString("fonte"),
                tipo = b.getString("tipo"),
                url = b.getString("url"),
                camada = b.optString("camada").ifBlank { null },
                srs = b.optString("srs").ifBlank { "EPSG:4674" },
                raioM = b.optDouble("raio_m", 0.0),
                campos = lista,
            )
        }
    }

    /** Consulta as bases em paralelo. Cada base responde por conta própria. */
    suspend fun consultar(bases: List<Base>, lat: Double, lon: Double): Resultado =
        coroutineScope {
            // consultarUma catches its own failures, so one base failing does not cancel the
            // others.
            val tarefas = bases.map { base ->
                async(Dispatchers.IO) { base to consultarUma(base, lat, lon) }
            }
            // Base is a data class used as a map key, so two identical Base entries collapse into
            // one.
            val respostas = tarefas.map { it.await() }
            Resultado(
                achados = respostas.filter { it.second != null }
                    .associate { it.first to it.second!! },
                semResposta = respostas.filter { it.second == null }.map { it.first },
                instante = System.currentTimeMillis(),
            )
        }

    /**
     * Devolve os registros próximos, ou null se a base não respondeu
     * (null = "não foi possível consultar", e é mostrado como tal).
     */
    private fun consultarUma(base: Base, lat: Double, lon: Double): List<Achado>? =
        runCatching {
            // Envelope em graus. O raio é no mínimo 30 m.
            val raio = base.raioM.coerceAtLeast(30.0)
            val dLat = raio / 111_320.0
            // Near the poles cos(lat) tends to 0, so it is floored at 0.1, capping dLon at ten
            // times dLat. At lat -23.5 with a 30 m radius: dLat ≈ 30/111320 ≈ 0.000269°, dLon ≈
            // 0.000294°.
            val dLon = raio / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1))
            val minLon = lon - dLon
            val maxLon = lon + dLon
            val minLat = lat - dLat
            val maxLat = lat + dLat
            val url = when (base.tipo) {
                "arcgis" -> urlArcgis(base, minLon, minLat, maxLon, maxLat)
                "wfs" -> urlWfs(base, minLon, minLat, maxLon, maxLat)
                else -> return null
            }
            val conexao = URL(url).openConnection() as HttpURLConnection
            conexao.connectTimeout = 8000
            conexao.readTimeout = 15000
            // A JSON body with an "error" key counts as no response (null), not as zero records.
            // HTTP error statuses throw on inputStream and also end as null.
            val colecao = GeoJson.paraFeicoes(
                JSONObject(conexao.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    .takeUnless { it.has("error") } ?: return null,
            )
            // The sample point and every geometry use the same zone and hemisphere, so distances
            // are in metres in one frame.
            val zona = Utm.zonaDe(lon)
            val sul = lat < 0
            val p = Utm.projetar(lat, lon, zona, sul)
            val o = GeometryFactory().createPoint(Coordinate(p.easting, p.northing))
            // The envelope uses at least 30 m, but the filter below uses raioM as given, so with
            // raio_m 0 only features at distance 0 are kept.
            colecao.map { (geometria, atributos) ->
                // Mede até a BORDA; ponto dentro do polígono resulta exatamente em 0.
                val emMetros = projetarParaUtm(geometria, zona, sul)
                val distancia = if (dentroDoPoligono(emMetros, o)) 0.0 else emMetros.distance(o)
                Achado(distancia, apresentar(base, atributos))
            }
                .filter { it.distanciaM <= base.raioM }
                .sortedBy { it.distanciaM }
                .take(MAX_POR_BASE)
        }.getOrNull()

    /** URL ArcGIS REST: envelope em 4326 (é o CRS dos WGS84) e saída GeoJSON. */
    internal fun urlArcgis(b: Base, minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): String {
        // Locale.US forces '.' decimals; a comma separator would break the comma-separated
        // envelope.
        val envelope = String.format(
            Locale.US, "%.6f,%.6f,%.6f,%.6f", minLon, minLat, maxLon, maxLat,
        )
        val campos = b.campos.joinToString(",") { it.campo }
        return endereco(b.url) +
            "/query" +
            "?where=1%3D1" +
            "&geometry=" + envelope +
            "&geometryType=esriGeometryEnvelope" +
            "&inSR=4326" +
            "&spatialRel=esriSpatialRelIntersects" +
            "&outFields=" + cod(campos) +
            "&returnGeometry=true" +
            "&outSR=4326" +
            "&resultRecordCount=200" +
            "&f=geojson"
    }

    /** URL WFS 2.0: bbox no SRS da camada, saída GeoJSON. */
    internal fun urlWfs(b: Base, minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): String {
        // Locale.US keeps '.' decimals inside the comma-separated bbox.
        val bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minLon, minLat, maxLon, maxLat)
        return endereco(b.url) +
            "?service=WFS&version=2.0.0&request=GetFeature" +
            "&typeNames=" + cod(b.camada.orEmpty()) +
            "&outputFormat=application/json" +
            "&srsName=" + b.srs +
            "&bbox=" + bbox + "," + b.srs +
            "&count=200"
    }

    private fun cod(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Atributos brutos → pares (rótulo, valor) na ORDEM do cadastro. */
    internal fun apresentar(b: Base, atributos: Map<String, String>): List<Pair<String, String>> =
        b.campos.mapNotNull { c ->
            val bruto = atributos[c.campo]?.trim().orEmpty()
            // Blank values and the literal text "null" are treated as absent, and the row is
            // dropped.
            if (bruto.isEmpty() || bruto == "null") null else c.rotulo to formatar(c, bruto)
        }

    /**
     * Formatação legível. REGRA INEGOCIÁVEL: código sem tradução conferida
     * na fonte sai como está, com a nota "(código sem descrição
     * conferida)". Significado nunca é inventado.
     */
    internal fun formatar(c: Campo, bruto: String): String {
        c.codigos[bruto]?.let { return "$it ($bruto)" }
        // Once a field has codes, the tipo formatting is skipped even if the value is numeric or a
        // date.
        if (c.codigos.isNotEmpty()) return "$bruto (código sem descrição conferida)"
        return when (c.tipo) {
            "numero" -> bruto.toDoubleOrNull()?.let {
                // Whole numbers print with no decimals, for example 1234.0 gives "1234". Other
                // values use two decimals with a comma, for example 2.5 gives "2,50".
                if (it % 1.0 == 0.0) String.format(Locale("pt", "BR"), "%.0f", it)
                else String.format(Locale("pt", "BR"), "%.2f", it)
            } ?: bruto
            "data" -> data(bruto, comHora = false)
            "data_hora" -> data(bruto, comHora = true)
            else -> bruto
        }
    }

    /**
     * ArcGIS entrega data em epoch milissegundos; WFS entrega ISO 8601.
     * Nos dois casos sai dd/mm/aaaa.
     */
    internal fun data(bruto: String, comHora: Boolean): String {
        // An all-digit value is read as epoch milliseconds before any ISO parsing is tried.
        val instante: Date = bruto.toLongOrNull()?.let { Date(it) }
            ?: runCatching {
                // The pattern's Z accepts "+0000" but not the letter Z. A 10-character date gets
                // midnight UTC appended.
                bruto.replace("Z", "+0000")
                    .let { if (it.length == 10) it + "T00:00:00+0000" else it }
                    .let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(it) }
            }.getOrNull() ?: return bruto
        // A date-only value is printed in UTC because it was parsed as midnight UTC; in
        // America/Sao_Paulo "2020-05-10" would show as 09/05/2020.
        return SimpleDateFormat(
            if (comHora) "dd/MM/yyyy HH:mm" else "dd/MM/yyyy", Locale("pt", "BR"),
        ).apply { timeZone = TimeZone.getTimeZone(if (comHora) "America/Sao_Paulo" else "UTC") }
            .format(instante)
    }
}
