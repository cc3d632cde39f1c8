package br.com.ixvilix.pericia.geo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Locale
import kotlin.jvm.Volatile
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * Consulta sob demanda ao servidor de mapas (WFS/GeoServer).
 *
 * Consulta só as camadas ATIVAS do catálogo ([CatalogoCamadas]) numa área mínima em torno do
 * ponto e não baixa a base inteira. Reaproveita [GeoJson] (parser puro). Toda a leitura é fora
 * da main thread.
 */
object ConsultaOnline {

    /** Endereço do GeoServer do IDE-Sisema; uma execução local aponta para outro servidor. */
    @Volatile
    var WFS = "https://geoserver.meioambiente.mg.gov.br/ows"

    /** Camadas consultáveis pelo app — as ATIVAS do catálogo. */
    val camadas: List<CatalogoCamadas.Camada> get() = CatalogoCamadas.ativas()

    /** Resultado de uma consulta no ponto. */
    data class Resultado(
        val restricoes: List<Restricao>,
        /** Camadas que NÃO responderam. Não são restrições: tratar o “não sei” como “sem
         *  restrição” pintaria a tela de VERDE sem que aqueles pontos tivessem sido consultados. */
        val semResposta: List<CatalogoCamadas.Camada>,
    )

    /** Desfecho de uma leitura do WFS distinguindo os motivos do "sem resposta". */
    internal sealed interface Busca {
        class Ok(val feicoes: List<Pair<Geometry, Map<String, String>>>) : Busca
        /** O servidor recusou o NOME da camada: não adianta repetir com os mesmos parâmetros,
         *  mas vale descobrir o novo nome. */
        object CamadaDesconhecida : Busca
        /** Rede, timeout, erro do servidor ou resposta ilegível. */
        object Falhou : Busca
    }

    /** Última exceção capturada por [pedirWfs]; volta a `null` após uma leitura bem-sucedida. */
    @Volatile
    var ultimaFalha: Throwable? = null
        private set

    /**
     * semResposta is discarded here, so callers of this overload cannot tell an unanswered layer
     * from one with no features.
     */
    suspend fun consultar(
        lat: Double,
        lon: Double,
        precisaoM: Float,
        folgaAvisoM: Double = 50.0,
    ): List<Restricao> = consultarComFalhas(lat, lon, precisaoM, folgaAvisoM).restricoes

    /** Consulta as camadas no ponto. `lat/lon` em WGS84; `precisaoM` é o ±m do GPS;
     *  `folgaAvisoM` (padrão 50 m) é a margem de aviso. */
    suspend fun consultarComFalhas(
        lat: Double,
        lon: Double,
        precisaoM: Float,
        folgaAvisoM: Double = 50.0,
    ): Resultado = coroutineScope {
        val margem = precisaoM + folgaAvisoM // raio de consulta = imprecisão do GPS + folga
        // 111 320 m is roughly one degree of latitude. With 10 m of GPS error and the default 50 m
        // margin, the 60 m radius gives about 0.000539°.
        val dLat = margem / 111_320.0
        // A degree of longitude shrinks with cos(lat). The cosine is held at 0.1 or more so the
        // box stays finite near the poles. At lat −20 (cos ≈ 0.94), 60 m is about 0.000574°.
        val dLon = margem / (cos(Math.toRadians(lat)).coerceAtLeast(0.1) * 111_320.0)
        // The date is in ISO form (yyyy-MM-dd) and uses the device's default time zone.
        val hoje = LocalDate.now().toString()
        // Uma requisição por camada, em paralelo (coroutines no Dispatchers.IO). Não baixamos a base toda.
        // Consultável = toda camada ativa que não é informativa.
        val alvos = camadas.filterNot { CatalogoCamadas.informativa(it) }
        val pesquisas = alvos.map { camada ->
            async(Dispatchers.IO) {
                // `null` = não houve resposta (rede, servidor, camada recusada): não é o mesmo que
                // "nenhuma feição aqui", e o chamador PRECISA distinguir, ou o verde mente.
                val feicoes = buscarCamada(camada, lon - dLon, lat - dLat, lon + dLon, lat + dLat)
                    ?: return@async camada to null
                // An empty list means the layer answered with nothing in range. It is not placed
                // in semResposta.
                if (feicoes.isEmpty()) return@async camada to emptyList<Restricao>()
                val restricoes = restricoesDaCamada(camada, feicoes, lat, lon, precisaoM, folgaAvisoM, Proveniencia("online", camada.uuid, hoje, 0.0))
                camada to restricoes
            }
        }.map { it.await() }
        // Layers without an answer contribute no restriction. Restrictions are sorted by edge
        // distance, nearest first.
        val todas = pesquisas.mapNotNull { it.second }.flatten().sortedBy { it.distanciaBordaM }
        // Layers whose answer was null are reported separately so the screen does not show them as
        // clear.
        Resultado(todas, pesquisas.filter { it.second == null }.map { it.first })
    }

    /**
     * As restrições de uma camada no ponto, a partir das feições que ela tem em volta: a consulta ao
     * vivo e a das camadas gravadas no aparelho ([ConsultaRestricao.consultar]) classificam igual.
     */
    internal fun restricoesDaCamada(
        camada: CatalogoCamadas.Camada, feicoes: List<Pair<Geometry, Map<String, String>>>,
        lat: Double, lon: Double, precisaoM: Float, folgaAvisoM: Double, origem: Proveniencia,
    ): List<Restricao> {
        val zona = Utm.zonaDe(lon)
        // Latitude exactly 0 is treated as the northern hemisphere.
        val sul = lat < 0
        val pUtm = Utm.projetar(lat, lon, zona, sul).let { GeometryFactory().createPoint(Coordinate(it.easting, it.northing)) }
        // Uma restrição por TIPOLOGIA, não por linha: fica só a feição mais próxima de cada uma.
        val melhores = linkedMapOf<String?, Pair<Double, Map<String, String>>>()
        for ((geom, attrs) in feicoes) {
            // Distances are measured in UTM metres, in the point's zone and hemisphere,
            // even for features near a zone edge.
            val d = distanciaAssinadaGeom(projetarParaUtm(geom, zona, sul), pUtm, camada.tipo, camada.raioM)
            val grupo = rotuloTipologia(attrs)
            val atual = melhores[grupo]
            // The strict < keeps the first feature seen on ties. The null key groups
            // features that have no typology label.
            if (atual == null || d < atual.first) melhores[grupo] = d to attrs
        }
        return melhores.map { (rotulo, dist) ->
            val (d, attrs) = dist
            val (legenda, campos) = CatalogoCamadas.apresentar(camada.tabela, attrs)
            Restricao(
                camada = camada.nome + (if (rotulo != null) ": $rotulo" else ""),
                fonte = camada.fonte,
                classificacao = ConsultaRestricao.classificar(d, precisaoM, folgaAvisoM),
                distanciaBordaM = d,
                atributos = campos.toMap(),
                origem = origem,
                chaveMapa = chaveRestricao(camada.tabela, rotulo),
                legenda = legenda,
                aviso = camada.descricao.ifBlank { null },
            )
        }
    }

    /**
     * Feições mais próximas de cada camada ATIVA num raio (metros) em torno do ponto, para a tela
     * de mapa. Camadas sem resposta ficam de fora. Paralelismo em [Dispatchers.IO].
     */
    suspend fun todasAsFeicoesProximas(lat: Double, lon: Double, raioM: Double): List<CamadaComFeicoes> =
        coroutineScope {
            val dLat = raioM / 111_320.0
            val dLon = raioM / (cos(Math.toRadians(lat)).coerceAtLeast(0.1) * 111_320.0)
            camadas.map { camada ->
                async(Dispatchers.IO) {
                    val exibir = camada.propriedadesDoServidor
                    // Camadas informativas vêm com teto de feições.
                    val teto = if (CatalogoCamadas.informativa(camada)) 300 else null
                    // `null` = não houve resposta.
                    val feicoes = buscarCamada(camada, lon - dLon, lat - dLat, lon + dLon, lat + dLat, exibir, teto)
                        ?: return@async null
                    camadaParaMapa(camada.tabela, camada.nome, camada.fonte, camada.tipo, maisProximas(feicoes, lat, lon, camada.tipo))
                }
            }.mapNotNull { it.await() }
        }

    /** Resposta de uma requisição WFS, já classificada pelo motivo da falha. */
    internal sealed interface RespostaWfs {
        class Ok(val texto: String) : RespostaWfs
        /** O servidor respondeu mas recusou o NOME da camada (ex.: `locator="typeNames"` no corpo). */
        object CamadaDesconhecida : RespostaWfs
        /** O servidor respondeu mas recusou a PROPRIEDADE pedida (ex.: `locator="propertyName"`). */
        object CampoDesconhecido : RespostaWfs
        class Falha(val erro: Throwable?) : RespostaWfs // rede, timeout ou outro erro HTTP
    }

    /** Feições de uma camada ou `null` quando não houve resposta utilizável. */
    internal fun buscar(
        tecnico: String, minLon: Double, minLat: Double, maxLon: Double, maxLat: Double,
        propriedades: Collection<String>? = null, limite: Int? = null,
    ): List<Pair<Geometry, Map<String, String>>>? =
        (buscarComMotivo(tecnico, minLon, minLat, maxLon, maxLat, propriedades, limite) as? Busca.Ok)?.feicoes

    /** Leitura que distingue o motivo da falta de resposta (ver [Busca]). */
    internal fun buscarComMotivo(
        tecnico: String, minLon: Double, minLat: Double, maxLon: Double, maxLat: Double,
        propriedades: Collection<String>? = null, limite: Int? = null,
        /** Sufixo acrescentado ao fim da URL. */
        extra: String = "",
        connectMs: Int = 6000,
        readMs: Int = 8000,
    ): Busca {
        // Locale.US forces a dot as the decimal separator. Under a comma-decimal locale the commas
        // would merge with the bbox list separators.
        val bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minLon, minLat, maxLon, maxLat)

        fun url(props: Collection<String>?) =
            "$WFS?service=WFS&version=2.0.0&request=GetFeature&typeNames=$tecnico" +
                "&outputFormat=application/json&srsName=EPSG:4674" +
                "&bbox=$bbox,EPSG:4674" + parametroPropriedades(props) +
                (if (limite != null) "&count=$limite" else "") + extra

        var r = pedirWfs(url(propriedades), connectMs, readMs)
        // O servidor recusou a propriedade pedida: repete uma vez sem filtrar propriedades.
        if (r is RespostaWfs.CampoDesconhecido && !propriedades.isNullOrEmpty()) {
            r = pedirWfs(url(null), connectMs, readMs)
        }
        return when (r) {
            is RespostaWfs.Ok -> runCatching { Busca.Ok(GeoJson.paraFeicoes(JSONObject(r.texto))) }
                .getOrElse { Busca.Falhou }
            is RespostaWfs.CamadaDesconhecida -> Busca.CamadaDesconhecida
            else -> Busca.Falhou
        }
    }

    /**
     * Feições de uma camada numa caixa lon/lat. Se o servidor não reconhecer o nome da camada,
     * refaz a busca uma vez com o nome indicado por [ResolvedorCamadas].
     */
    internal fun buscarCamada(
        camada: CatalogoCamadas.Camada,
        minLon: Double, minLat: Double, maxLon: Double, maxLat: Double,
        propriedades: Collection<String>? = null,
        limite: Int? = null,
    ): List<Pair<Geometry, Map<String, String>>>? {
        // The current catalogue entry for the table takes precedence over the technical name
        // carried by the layer.
        val tecnico = CatalogoCamadas.porTabela(camada.tabela)?.tecnico ?: camada.tecnico
        return when (val buscaInicial = buscarComMotivo(tecnico, minLon, minLat, maxLon, maxLat, propriedades, limite)) {
            is Busca.Ok -> buscaInicial.feicoes
            is Busca.CamadaDesconhecida -> {
                // The retry goes through buscar, which returns null on any non-Ok outcome, so a
                // renamed layer gets exactly one extra attempt and never loops.
                val novo = ResolvedorCamadas.resolver(camada) ?: return null
                buscar(novo, minLon, minLat, maxLon, maxLat, propriedades, limite)
            }
            is Busca.Falhou -> null
        }
    }

    /** Uma requisição GET ao WFS; erros de rede viram [RespostaWfs.Falha] e ficam em [ultimaFalha]. */
    internal fun pedirWfs(url: String, connectMs: Int = 6000, readMs: Int = 8000): RespostaWfs =
        runCatching {
            val conexao = URL(url).openConnection() as HttpURLConnection
            conexao.connectTimeout = connectMs
            conexao.readTimeout = readMs
            val codigo = conexao.responseCode
            if (codigo in 200..299) {
                val texto = conexao.inputStream.use { it.bufferedReader().readText() }
                // Only a 2xx response clears the field. Non-2xx responses and classified errors
                // leave the previous value in place.
                ultimaFalha = null
                RespostaWfs.Ok(texto)
            } else {
                // O corpo de erro, se houver, só serve para classificar o motivo.
                val corpo = runCatching { conexao.errorStream?.use { it.bufferedReader().readText() } }
                    .getOrNull() ?: ""
                classificarErro(codigo, corpo)
            }
        }.getOrElse { e ->
            ultimaFalha = e
            RespostaWfs.Falha(e)
        }

    /** Separa, pelo corpo do erro, camada desconhecida, propriedade desconhecida e o resto. */
    internal fun classificarErro(codigo: Int, corpo: String): RespostaWfs = when {
        // The layer-name test runs first, so a body that matches both patterns is classified as an
        // unknown layer.
        Regex("""(?i)locator="typeNames?"|Feature type .* unknown|Unknown (feature type|namespace)""")
            .containsMatchIn(corpo) -> RespostaWfs.CamadaDesconhecida
        Regex("""(?i)locator="propertyName"|Illegal property name|property .* (does not exist|not found)""")
            .containsMatchIn(corpo) -> RespostaWfs.CampoDesconhecido
        else -> RespostaWfs.Falha(IOException("HTTP $codigo"))
    }

    /** Parâmetro `&propertyName=` da URL, ou vazio quando não há propriedades pedidas. */
    internal fun parametroPropriedades(p: Collection<String>?): String =
        p?.takeIf { it.isNotEmpty() }
            ?.joinToString(",") { URLEncoder.encode(it, "UTF-8") }
            ?.let { "&propertyName=$it" } ?: ""
}
