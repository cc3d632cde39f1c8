/*
 * Answers, on a free loopback port, the WFS, WMS, GeoNetwork, ArcGIS REST, Pl@ntNet and tile
 * requests from GeoJSON files in the data folder, all through one catch-all context that responder
 * routes by method, path and query. iniciar must run before requests arrive. apontar saves the
 * app's current service addresses in a closure and points them here; parar runs those closures and
 * then stops the server. Each request reads its layer file again, so changes to the folder show up
 * on the next call.
 */
package br.com.ixvilix.pericia.stubs

import br.com.ixvilix.pericia.flora.PlantNet
import br.com.ixvilix.pericia.geo.BasesPublicas
import br.com.ixvilix.pericia.geo.ConsultaOnline
import br.com.ixvilix.pericia.geo.FundoOffline
import br.com.ixvilix.pericia.geo.GeoJson
import br.com.ixvilix.pericia.geo.ResolvedorCamadas
import br.com.ixvilix.pericia.ui.FontesMapa
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * Substituto local (127.0.0.1, porta livre) dos serviços de fora: GeoServer do IDE-Sisema (WFS
 * GetFeature/hits/GetCapabilities, WMS GetFeatureInfo/GetMap), registros do GeoNetwork, bases
 * ArcGIS REST e WFS de outros órgãos, Pl@ntNet e tiles do mapa. GetMap e tiles respondem um PNG
 * liso (não há renderizador); o Pl@ntNet é um substituto simples.
 *
 * Dados: [pasta] (padrão `stubs/dados/`). Cada camada é um GeoJSON FeatureCollection
 * `<typeNames>.geojson` (ex.: `IDE:ide_1105_mg_circunscricoes_hidrograficas_pol.geojson`); numa
 * base ArcGIS o nome é o caminho entre `/rest/services/` e `/query` com `/` trocado por `_`. Membros
 * opcionais no topo: `"uuid"` (registro do GeoNetwork que cita a camada) e `"geometria"` (nome da
 * coluna de geometria, padrão `geom`). Candidatos do Pl@ntNet: `plantnet.json`.
 */
class ServidorGeo(private val pasta: File = File("stubs/dados")) {
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val porta: Int get() = servidor.address.port
    val base: String get() = "http://127.0.0.1:$porta"
    private val restaurar = mutableListOf<() -> Unit>()

    fun iniciar(): ServidorGeo {
        servidor.createContext("/") { t ->
            try {
                responder(t)
            } catch (e: Exception) {
                enviar(t, 500, "text/plain", (e.message ?: e.toString()).toByteArray())
            }
        }
        servidor.start()
        return this
    }

    /** Aponta todo endereço de serviço do app para este servidor; [parar] devolve os anteriores. */
    fun apontar() {
        val wfs = ConsultaOnline.WFS; val gn = ResolvedorCamadas.GEONETWORK; val pn = PlantNet.URL_API
        val bp = BasesPublicas.SERVIDOR; val fo = FundoOffline.SERVICO; val fm = FontesMapa.servidor
        restaurar += {
            ConsultaOnline.WFS = wfs; ResolvedorCamadas.GEONETWORK = gn; PlantNet.URL_API = pn
            BasesPublicas.SERVIDOR = bp; FundoOffline.SERVICO = fo; FontesMapa.servidor = fm
        }
        ConsultaOnline.WFS = "$base/ows"
        ResolvedorCamadas.GEONETWORK = "$base/geonetwork/srv/api/records/"
        PlantNet.URL_API = "$base/v2/identify/all"
        BasesPublicas.SERVIDOR = base
        FundoOffline.SERVICO = "$base/ows"
        FontesMapa.servidor = base
    }

    fun parar() {
        restaurar.forEach { it() }
        restaurar.clear()
        servidor.stop(0)
    }

    private class Camada(val nome: String, val json: JSONObject) {
        val feicoes: List<JSONObject> = json.getJSONArray("features").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val geometria: String = json.optString("geometria", "geom")
        fun geometrias(): List<Geometry?> = feicoes.map { f ->
            runCatching {
                GeoJson.paraFeicoes(JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(f)))
                    .firstOrNull()?.first
            }.getOrNull()
        }
    }

    private fun camada(nome: String): Camada? =
        File(pasta, "$nome.geojson").takeIf { it.isFile }?.let { Camada(nome, JSONObject(it.readText())) }

    private fun camadas(): List<Camada> =
        pasta.listFiles { f -> f.name.endsWith(".geojson") }.orEmpty().sortedBy { it.name }
            .map { Camada(it.name.removeSuffix(".geojson"), JSONObject(it.readText())) }

    private fun responder(t: HttpExchange) {
        val caminho = t.requestURI.path
        val q = parametros(t.requestURI.rawQuery)
        when {
            t.requestMethod == "POST" && caminho.endsWith("/identify/all") -> plantnet(t, q)
            caminho.startsWith("/tiles/") -> enviar(t, 200, "image/png", png)
            caminho.startsWith("/geonetwork/") -> geonetwork(t, caminho)
            caminho.endsWith("/query") -> arcgis(t, caminho, q)
            q["service"].equals("WMS", true) && q["request"].equals("GetMap", true) -> enviar(t, 200, "image/png", png)
            q["service"].equals("WMS", true) && q["request"].equals("GetFeatureInfo", true) -> featureInfo(t, q)
            q["request"].equals("GetCapabilities", true) -> capacidades(t)
            q["request"].equals("GetFeature", true) -> getFeature(t, q)
            else -> enviar(t, 400, "text/plain", "pedido desconhecido".toByteArray())
        }
    }

    private fun getFeature(t: HttpExchange, q: Map<String, String>) {
        val nome = q["typeNames"] ?: q["typeName"] ?: ""
        val c = camada(nome) ?: return excecao(t, "typeNames", "Feature type $nome unknown")
        // Any CRS given as a fifth bbox entry is dropped by take(4), and the four numbers are
        // compared directly with the file's coordinates, whereas GeoServer reads the box in the
        // named CRS and its axis order.
        val caixa = q["bbox"]?.split(",")?.take(4)?.map { it.toDouble() }
            ?.let { (x1, y1, x2, y2) -> GeometryFactory().toGeometry(Envelope(x1, x2, y1, y2)) }
        val geoms = c.geometrias()
        val achadas = c.feicoes.indices.filter { i -> caixa == null || geoms[i]?.intersects(caixa) == true }
        if (q["resultType"].equals("hits", true)) {
            return enviar(t, 200, "text/xml", ("<?xml version=\"1.0\"?><wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" " +
                "numberMatched=\"${achadas.size}\" numberReturned=\"0\"/>").toByteArray())
        }
        val props = q["propertyName"]?.split(",")?.filter { it.isNotBlank() }
        props?.firstOrNull { p -> p != c.geometria && c.feicoes.none { it.optJSONObject("properties")?.has(p) == true } }
            ?.let { return excecao(t, "propertyName", "Illegal property name: $it") }
        val pagina = achadas.drop(q["startIndex"]?.toInt() ?: 0).let { l -> q["count"]?.toInt()?.let { l.take(it) } ?: l }
        val saida = JSONArray()
        for (i in pagina) {
            val f = JSONObject(c.feicoes[i].toString())
            if (props != null) {
                val todas = f.optJSONObject("properties") ?: JSONObject()
                f.put("properties", JSONObject().also { p -> props.filter { todas.has(it) }.forEach { p.put(it, todas.get(it)) } })
            }
            saida.put(f)
        }
        enviar(t, 200, "application/json", JSONObject().put("type", "FeatureCollection").put("features", saida)
            .put("numberMatched", achadas.size).put("numberReturned", pagina.size).toString().toByteArray())
    }

    /** Erro OGC como o GeoServer devolve: o `locator` diz qual parâmetro foi recusado. */
    private fun excecao(t: HttpExchange, locator: String, texto: String) =
        enviar(t, 400, "text/xml", ("<?xml version=\"1.0\"?><ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\">" +
            "<ows:Exception exceptionCode=\"InvalidParameterValue\" locator=\"$locator\"><ows:ExceptionText>$texto" +
            "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>").toByteArray())

    private fun capacidades(t: HttpExchange) {
        val tipos = camadas().joinToString("") { "<FeatureType><Name>${it.nome}</Name></FeatureType>" }
        enviar(t, 200, "text/xml", ("<?xml version=\"1.0\"?><wfs:WFS_Capabilities xmlns:wfs=\"http://www.opengis.net/wfs/2.0\">" +
            "<FeatureTypeList>$tipos</FeatureTypeList></wfs:WFS_Capabilities>").toByteArray())
    }

    /** Registro do GeoNetwork: os links WFS/WMS das camadas cujo arquivo traz este `uuid`. */
    private fun geonetwork(t: HttpExchange, caminho: String) {
        val uuid = caminho.removePrefix("/geonetwork/srv/api/records/").substringBefore('/')
        val nomes = camadas().filter { it.json.optString("uuid") == uuid }.map { it.nome }
        if (nomes.isEmpty()) return enviar(t, 404, "text/plain", "registro $uuid não encontrado".toByteArray())
        val links = nomes.joinToString("") {
            "<gmd:URL>$base/ows?service=WFS&amp;request=GetFeature&amp;typeName=$it</gmd:URL>" +
                "<gmd:URL>$base/ows?service=WMS&amp;request=GetMap&amp;layers=$it</gmd:URL>"
        }
        enviar(t, 200, "application/xml", "<gmd:MD_Metadata xmlns:gmd=\"http://www.isotc211.org/2005/gmd\"><gmd:fileIdentifier>$uuid</gmd:fileIdentifier>$links</gmd:MD_Metadata>".toByteArray())
    }

    /** GetFeatureInfo WMS 1.3.0 (EPSG:4326, caixa lat-lon): por camada, a feição sob o pixel (i, j). */
    private fun featureInfo(t: HttpExchange, q: Map<String, String>) {
        val (lat1, lon1, lat2, lon2) = q.getValue("bbox").split(",").map { it.toDouble() }
        val lon = lon1 + (q.getValue("i").toDouble() + 0.5) / q.getValue("width").toDouble() * (lon2 - lon1)
        val lat = lat2 - (q.getValue("j").toDouble() + 0.5) / q.getValue("height").toDouble() * (lat2 - lat1)
        val ponto = GeometryFactory().createPoint(Coordinate(lon, lat))
        val saida = JSONArray()
        for (nome in q.getValue("query_layers").split(",")) {
            val c = camada(nome) ?: return enviar(t, 400, "text/xml", "<ServiceException locator=\"layers\">Could not find layer $nome</ServiceException>".toByteArray())
            val i = c.geometrias().indexOfFirst { it?.covers(ponto) == true }
            if (i >= 0) saida.put(JSONObject(c.feicoes[i].toString()).put("id", "$nome.${i + 1}"))
        }
        enviar(t, 200, "application/json", JSONObject().put("type", "FeatureCollection").put("features", saida).toString().toByteArray())
    }

    /** Consulta ArcGIS REST por envelope (inSR/outSR 4326, f=geojson); erro no corpo como o ArcGIS. */
    private fun arcgis(t: HttpExchange, caminho: String, q: Map<String, String>) {
        val nome = caminho.substringAfter("/rest/services/").removeSuffix("/query").replace('/', '_')
        val c = camada(nome) ?: return enviar(t, 200, "application/json", """{"error":{"code":400,"message":"Invalid URL"}}""".toByteArray())
        val (x1, y1, x2, y2) = q.getValue("geometry").split(",").map { it.toDouble() }
        val caixa = GeometryFactory().toGeometry(Envelope(x1, x2, y1, y2))
        val campos = q["outFields"]?.split(",")?.takeUnless { it.contains("*") }
        val geoms = c.geometrias()
        val saida = JSONArray()
        // Only the envelope in geometry, outFields and resultRecordCount shape this answer; where,
        // spatialRel and the SR parameters are ignored, whereas ArcGIS REST also filters by the
        // where clause and applies the requested spatial relation.
        c.feicoes.indices.filter { geoms[it]?.intersects(caixa) == true }.take(q["resultRecordCount"]?.toInt() ?: 1000).forEach { i ->
            val f = JSONObject(c.feicoes[i].toString())
            val todas = f.optJSONObject("properties") ?: JSONObject()
            if (campos != null) f.put("properties", JSONObject().also { p -> campos.filter { todas.has(it) }.forEach { p.put(it, todas.get(it)) } })
            saida.put(f)
        }
        enviar(t, 200, "application/json", JSONObject().put("type", "FeatureCollection").put("features", saida).toString().toByteArray())
    }

    /**
     * Pl@ntNet (substituto simples): lê o multipart, confere que imagens e órgãos formam pares e
     * devolve as espécies de `plantnet.json` que têm algum dos órgãos enviados, por score; 404
     * sem imagem ou sem espécie.
     */
    private fun plantnet(t: HttpExchange, q: Map<String, String>) {
        // Any non-blank api-key passes here, while the real Pl@ntNet service checks the key
        // against an account.
        if (q["api-key"].isNullOrBlank()) return enviar(t, 401, "application/json", """{"message":"Unauthorized"}""".toByteArray())
        val fronteira = "--" + t.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val corpo = String(t.requestBody.readBytes(), Charsets.ISO_8859_1)
        val partes = corpo.split(fronteira).drop(1).dropLast(1).map { it.removePrefix("\r\n").removeSuffix("\r\n") }
        val imagens = partes.filter { it.contains("name=\"images\"") }.map { it.substringAfter("\r\n\r\n") }.filter { it.isNotEmpty() }
        val orgaos = partes.filter { it.contains("name=\"organs\"") }.map { it.substringAfter("\r\n\r\n").trim() }
        if (imagens.isEmpty()) return enviar(t, 404, "application/json", """{"message":"Species not found"}""".toByteArray())
        if (orgaos.size != imagens.size || orgaos.any { it !in setOf("leaf", "flower", "fruit", "bark", "habit", "auto") }) {
            return enviar(t, 400, "application/json", """{"message":"images and organs must pair up"}""".toByteArray())
        }
        val especies = JSONObject(File(pasta, "plantnet.json").readText()).getJSONArray("especies")
        // The image bytes are never examined, unlike Pl@ntNet, which identifies from the pictures;
        // only the declared organs choose entries, and "auto" matches every species.
        val achadas = (0 until especies.length()).map { especies.getJSONObject(it) }.filter { e ->
            val tem = e.getJSONArray("orgaos").let { a -> (0 until a.length()).map { a.getString(it) } }
            orgaos.any { it == "auto" || it in tem }
        }.sortedByDescending { it.getDouble("score") }.take(q["nb-results"]?.toInt() ?: 10)
        if (achadas.isEmpty()) return enviar(t, 404, "application/json", """{"message":"Species not found"}""".toByteArray())
        val resultados = JSONArray()
        achadas.forEach { e ->
            val nome = e.getString("nome")
            resultados.put(JSONObject().put("score", e.getDouble("score")).put("gbif", JSONObject().put("id", e.optString("gbif")))
                .put("species", JSONObject().put("scientificNameWithoutAuthor", nome).put("scientificNameAuthorship", e.optString("autor"))
                    .put("genus", JSONObject().put("scientificNameWithoutAuthor", nome.substringBefore(' ')))
                    .put("family", JSONObject().put("scientificNameWithoutAuthor", e.optString("familia")))
                    .put("commonNames", e.optJSONArray("populares") ?: JSONArray())))
        }
        // remainingIdentificationRequests is fixed at 499 on every reply, while Pl@ntNet reports
        // the account's actual remaining quota.
        enviar(t, 200, "application/json", JSONObject().put("results", resultados).put("remainingIdentificationRequests", 499).toString().toByteArray())
    }

    /** Parâmetros da URL, decodificados; o nome vale sem distinção de caixa, como no GeoServer. */
    private fun parametros(bruto: String?): Map<String, String> = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply {
        bruto.orEmpty().split("&").filter { it.isNotEmpty() }.forEach {
            put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
    }

    private fun enviar(t: HttpExchange, codigo: Int, tipo: String, corpo: ByteArray) {
        t.responseHeaders.add("Content-Type", tipo)
        t.sendResponseHeaders(codigo, corpo.size.toLong())
        t.responseBody.use { it.write(corpo) }
    }

    /** Bloco de mapa liso (256 px, cinza-claro): não há renderizador. */
    private val png: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = java.awt.Color(0xDD, 0xE3, 0xD8); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
