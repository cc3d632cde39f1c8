package br.com.ixvilix.pericia.geo

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * série temporal MapBiomas em um ponto — um único GetFeatureInfo que consulta
 * todas as camadas anuais de uma vez. as propriedades de cada feature trazem o
 * GRAY_INDEX (o código da classe).
 */
object MapBiomasSerie {

    const val ANO_MARCO = 2008
    private val WMS get() = ConsultaOnline.WFS

    data class Ano(val ano: Int, val classe: Classe?)          // classe=null: código sem classe na legenda

    data class Classe(val codigo: Int, val nome: String, val cor: Long)

    data class Legenda(
        val prefixo: String, val anoInicial: Int, val anoFinal: Int,
        val classes: Map<Int, Classe>, val fonte: String,
    )

    /**
     * cache is set only after a successful read, so a failed read leaves it null and the next call
     * tries the asset again.
     */
    @Volatile private var cache: Legenda? = null

    fun legenda(contexto: Context): Legenda? = cache ?: runCatching {
        contexto.assets.open("ide/mapbiomas_legenda.json").bufferedReader().use { ler(it.readText()) }
    }.getOrNull()?.also { cache = it }

    internal fun ler(texto: String): Legenda {
        val o = JSONObject(texto)
        val a = o.getJSONArray("classes")
        val classes = buildMap {
            for (i in 0 until a.length()) {
                val c = a.getJSONObject(i)
                // the same code appearing twice keeps the later entry. the colour is parsed as hex
                // and gets full alpha, e.g. "#1F8D49" becomes 0xFF1F8D49.
                put(c.getInt("codigo"), Classe(c.getInt("codigo"), c.getString("classe"),
                    0xFF000000L or c.getString("cor").removePrefix("#").toLong(16)))
            }
        }
        return Legenda(o.getString("camada_prefixo"), o.getInt("ano_inicial"),
            o.getInt("ano_final"), classes, o.getString("_fonte"))
    }

    /**
     * série do ponto, do ano inicial ao final da legenda. classe=null quando o
     * código do pixel não está na legenda. falha de rede/parse devolve null.
     */
    fun consultar(legenda: Legenda, lat: Double, lon: Double): List<Ano>? = runCatching {
        val anos = (legenda.anoInicial..legenda.anoFinal).toList()
        // one layer per year, e.g. prefix "p" and years 2000..2002 give "p2000,p2001,p2002".
        val layers = anos.joinToString(",") { "${legenda.prefixo}$it" }
        // margem de 0,0003° em cada lado do ponto
        val bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f",
            lat - 0.0003, lon - 0.0003, lat + 0.0003, lon + 0.0003)
        // a 3x3 image over the bbox, where pixel i=1,j=1 is the centre, i.e. the point.
        // feature_count asks for one feature per layer.
        val url = "$WMS?service=WMS&version=1.3.0&request=GetFeatureInfo&layers=$layers" +
            "&query_layers=$layers&crs=EPSG:4326&bbox=$bbox&width=3&height=3&i=1&j=1" +
            "&info_format=application/json&feature_count=${anos.size}"
        val conexao = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 20_000
        }
        val texto = conexao.inputStream.bufferedReader().use { it.readText() }
        interpretar(JSONObject(texto), anos, legenda)
    }.getOrNull()

    internal fun interpretar(json: JSONObject, anos: List<Int>, legenda: Legenda): List<Ano>? {
        val features = json.getJSONArray("features")
        // features are matched to years by position, so any other count cannot be mapped.
        if (features.length() != anos.size) return null      // resposta fora do contrato
        return anos.mapIndexed { i, ano ->
            val codigo = features.getJSONObject(i).optJSONObject("properties")
                ?.optInt("GRAY_INDEX", -1) ?: -1
            Ano(ano, legenda.classes[codigo])
        }
    }

    /** pares de anos consecutivos em que a classe muda. */
    fun mudancas(serie: List<Ano>): List<Pair<Ano, Ano>> =
        serie.zipWithNext().filter { (a, b) -> a.classe != null && b.classe != null && a.classe.codigo != b.classe.codigo }
}
