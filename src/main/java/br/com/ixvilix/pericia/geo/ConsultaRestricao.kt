package br.com.ixvilix.pericia.geo

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKBReader

/**
 * Consulta de restrições sem internet, sobre os GeoPackages do pacote de camadas e das regiões
 * baixadas ([PacoteRegional]): `pericia_camadas` diz as camadas, cada tabela guarda `geom` (blob
 * GeoPackage) e a caixa `minx..maxy`. Também a regra que classifica a distância à borda.
 */
class ConsultaRestricao(private val arquivos: List<File> = emptyList()) {

    /** As camadas dos arquivos, na ordem dos arquivos; uma tabela repetida vale pelo primeiro. */
    private val porArquivo: List<Pair<File, CamadaInfo>> by lazy {
        arquivos.flatMap { arq ->
            runCatching { abrir(arq) { db -> db.rawQuery(
                "SELECT tabela, nome, fonte, uuid, data_extracao, tolerancia_m, tipo, raio_m FROM pericia_camadas ORDER BY prioridade", null,
            ).use { c -> generateSequence { if (c.moveToNext()) c else null }.map {
                CamadaInfo(it.getString(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getString(3),
                    it.getString(4).orEmpty(), it.getDouble(5), it.getString(6) ?: "poligono",
                    if (it.isNull(7)) null else it.getDouble(7))
            }.toList() } } }.getOrDefault(emptyList()).map { arq to it }
        }.distinctBy { it.second.tabela }
    }
    val camadas: List<CamadaInfo> get() = porArquivo.map { it.second }

    /** As feições de cada camada na caixa de [raioM] em volta do ponto, como a consulta online as dá. */
    fun todasAsFeicoesProximas(lat: Double, lon: Double, raioM: Double): List<CamadaComFeicoes> {
        val dLat = raioM / 111_320.0
        val dLon = raioM / (cos(Math.toRadians(lat)).coerceAtLeast(0.1) * 111_320.0)
        val caixa = arrayOf(lon - dLon, lon + dLon, lat - dLat, lat + dLat).map { it.toString() }.toTypedArray()
        return porArquivo.mapNotNull { (arq, info) ->
            val feicoes = runCatching { abrir(arq) { db ->
                db.rawQuery("SELECT * FROM \"${info.tabela}\" WHERE maxx >= ? AND minx <= ? AND maxy >= ? AND miny <= ? ORDER BY fid", caixa).use { c ->
                    val lista = ArrayList<Pair<Geometry, Map<String, String>>>()
                    while (c.moveToNext()) {
                        val g = geometria(c.getBlob(c.getColumnIndexOrThrow("geom"))) ?: continue
                        val atributos = (0 until c.columnCount).filter { c.getColumnName(it) !in FIXAS && !c.isNull(it) }
                            .associate { c.getColumnName(it) to c.getString(it) }
                        lista += g to atributos
                    }
                    lista
                }
            } }.getOrNull() ?: return@mapNotNull null
            camadaParaMapa(info.tabela, info.nome, info.fonte, info.tipo, maisProximas(feicoes, lat, lon, info.tipo))
        }
    }

    private fun <T> abrir(arq: File, bloco: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openDatabase(arq.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use(bloco)

    companion object {
        /** Além da imprecisão do GPS e da folga de aviso: a camada não alcança o ponto. */
        const val FORA = "FORA"

        /**
         * Dentro ([Restricao.DENTRO]) quando a distância à borda não é positiva; perto do limite
         * ([Restricao.PROXIMO]) até a imprecisão do GPS mais a folga de aviso, o mesmo raio em
         * que a consulta procura; além disso, [FORA].
         */
        fun classificar(distanciaBordaM: Double, precisaoM: Float, folgaAvisoM: Double): String = when {
            distanciaBordaM <= 0.0 -> Restricao.DENTRO
            distanciaBordaM <= precisaoM + folgaAvisoM -> Restricao.PROXIMO
            else -> FORA
        }

        private val FIXAS = setOf("fid", "geom", "minx", "miny", "maxx", "maxy")

        /** Blob GeoPackage: "GP", versão, flags (bits 1-3 = envelope), srs_id, envelope e o WKB. */
        fun geometria(blob: ByteArray?): Geometry? = runCatching {
            val env = intArrayOf(0, 32, 48, 48, 64)[(blob!![3].toInt() shr 1) and 7]
            WKBReader().read(blob.copyOfRange(8 + env, blob.size))
        }.getOrNull()
    }
}
