package br.com.ixvilix.pericia.geo

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.math.cos
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKBReader

/**
 * Consulta de restrições no ponto: a regra que classifica a distância à borda e, sem internet, a
 * leitura das camadas gravadas no aparelho — o pacote do app ([pacote]) e as regiões baixadas
 * ([regioes], [PacoteRegional]), GeoPackages com `pericia_pacote`, `pericia_camadas` e uma tabela por
 * camada, que guarda `geom` (blob GeoPackage) e a caixa `minx..maxy`.
 */
class ConsultaRestricao(private val pacote: File? = null, private val regioes: List<PacoteRegional.Regiao> = emptyList()) {
    /** Versão do pacote do app (`pericia_pacote.versao`); null sem pacote. */
    var versao: String? = null; private set
    /** Contagem do servidor gravada no pacote, por tabela, para [ConferenciaAtualizacao]. */
    var contagens: Map<String, Int> = emptyMap(); private set

    init {
        if (pacote != null) runCatching {
            abrir(pacote!!) { db ->
                versao = versaoDe(db)
                contagens = infos(db).mapNotNull { (c, n) -> n?.let { c.tabela to it } }.toMap()
            }
        }
    }

    /**
     * As camadas dos arquivos: as regiões baixadas (geometria original) vêm antes do pacote; uma
     * tabela achada numa fonte não se repete.
     */
    private val porArquivo: List<Pair<File, CamadaInfo>> by lazy {
        (regioes.map { it.arquivo } + listOfNotNull(pacote)).flatMap { arq ->
            runCatching { abrir(arq) { db -> infos(db).map { arq to it.first } } }.getOrDefault(emptyList())
        }.distinctBy { it.second.tabela }
    }
    val camadas: List<CamadaInfo> get() = porArquivo.map { it.second }

    /** As feições de cada camada na caixa de [raioM] em volta do ponto, como a consulta online as dá. */
    fun todasAsFeicoesProximas(lat: Double, lon: Double, raioM: Double): List<CamadaComFeicoes> {
        val caixa = caixa(lat, lon, raioM)
        return porArquivo.mapNotNull { (arq, info) ->
            val feicoes = runCatching { abrir(arq) { db -> feicoes(db, info.tabela, caixa) } }.getOrNull() ?: return@mapNotNull null
            camadaParaMapa(info.tabela, info.nome, info.fonte, info.tipo, maisProximas(feicoes, lat, lon, info.tipo))
        }
    }

    /** O que as camadas gravadas dizem no ponto: as restrições de cada arquivo, na ordem de prioridade, e as tabelas que algum deles tem inteiras ali. */
    class NoPonto(val fontes: List<List<Restricao>>, val inteiras: Set<String>)

    /**
     * Restrições no ponto sem internet: nas regiões baixadas que cobrem o ponto e, depois, no pacote,
     * as feições de cada camada na caixa da imprecisão do GPS mais a folga de aviso, classificadas
     * como a consulta ao vivo ([ConsultaOnline.restricoesDaCamada]). Camada citada nas `incompletas`
     * da região não está inteira nela.
     */
    fun consultar(lat: Double, lon: Double, precisaoM: Float, folgaAvisoM: Double = 50.0): NoPonto {
        val caixa = caixa(lat, lon, precisaoM + folgaAvisoM)
        val inteiras = HashSet<String>()
        val arquivos = regioes.filter { it.cobre(lat, lon) }
            .map { it.arquivo to it.incompletas } + listOfNotNull(pacote).map { it to emptyList<String>() }
        val fontes = arquivos.map { (arq, incompletas) ->
            runCatching { abrir(arq) { db ->
                val versao = versaoDe(db).orEmpty()
                infos(db).map { it.first }.filterNot { CatalogoCamadas.informativa(it.tabela) }.flatMap { i ->
                    if (incompletas.none { it == i.nome || it.startsWith("${i.nome} (") }) inteiras += i.tabela
                    val camada = CatalogoCamadas.Camada(i.tabela, i.nome, i.fonte, "", i.tipo, i.raioM,
                        descricao = CatalogoCamadas.porTabela(i.tabela)?.descricao.orEmpty(), uuid = i.uuid)
                    ConsultaOnline.restricoesDaCamada(camada, feicoes(db, i.tabela, caixa), lat, lon, precisaoM, folgaAvisoM,
                        Proveniencia(versao, i.uuid, i.dataExtracao, i.toleranciaM))
                }
            } }.getOrDefault(emptyList())
        }
        return NoPonto(fontes, inteiras)
    }

    /** Caixa de [raioM] em volta do ponto (minLon, maxLon, minLat, maxLat), como [feicoes] a pede. */
    private fun caixa(lat: Double, lon: Double, raioM: Double): Array<String> {
        val dLat = raioM / 111_320.0
        val dLon = raioM / (cos(Math.toRadians(lat)).coerceAtLeast(0.1) * 111_320.0)
        return arrayOf(lon - dLon, lon + dLon, lat - dLat, lat + dLat).map { it.toString() }.toTypedArray()
    }

    private fun <T> abrir(arquivo: File, ler: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openDatabase(arquivo.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use(ler)

    private fun versaoDe(db: SQLiteDatabase): String? =
        db.rawQuery("SELECT valor FROM pericia_pacote WHERE chave = ?", arrayOf("versao"))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun infos(db: SQLiteDatabase): List<Pair<CamadaInfo, Int?>> = db.rawQuery(
        "SELECT tabela, nome, fonte, uuid, data_extracao, tolerancia_m, tipo, raio_m, n_servidor FROM pericia_camadas ORDER BY prioridade", null,
    ).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            CamadaInfo(it.getString(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getString(3),
                it.getString(4).orEmpty(), it.getDouble(5), it.getString(6) ?: "poligono",
                if (it.isNull(7)) null else it.getDouble(7)) to (if (it.isNull(8)) null else it.getInt(8))
        }.toList()
    }

    /** Feições da tabela cuja caixa cruza [caixa] (minLon, maxLon, minLat, maxLat), na ordem do servidor, com os nomes de atributo do catálogo. */
    private fun feicoes(db: SQLiteDatabase, tabela: String, caixa: Array<String>): List<Pair<Geometry, Map<String, String>>> {
        val nomes = CatalogoCamadas.porTabela(tabela)?.chavesUteis.orEmpty().associateBy { PacoteRegional.colunaSegura(it) }
        return db.rawQuery("SELECT * FROM \"$tabela\" WHERE maxx >= ? AND minx <= ? AND maxy >= ? AND miny <= ? ORDER BY fid", caixa).use { c ->
            val lista = ArrayList<Pair<Geometry, Map<String, String>>>()
            while (c.moveToNext()) {
                val g = geometria(c.getBlob(c.getColumnIndexOrThrow("geom"))) ?: continue
                lista += g to (0 until c.columnCount).filter { c.getColumnName(it) !in FIXAS && !c.isNull(it) }
                    .associate { (nomes[c.getColumnName(it)] ?: c.getColumnName(it)) to c.getString(it) }
            }
            lista
        }
    }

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
