package br.com.ixvilix.pericia.geo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.ByteOrderValues
import org.locationtech.jts.io.WKBWriter

/**
 * Pacote de camadas por região, baixado do IDE-Sisema para uso offline.
 *
 * Cada pacote é um GeoPackage em coordenadas geográficas (EPSG:4674), com a
 * caixa da região gravada em `pericia_pacote`.
 */
object PacoteRegional {

    /** Raios pré-definidos, em km. */
    val RAIOS_KM = listOf(2, 5, 10)

    /** Limite de feições baixadas por camada. */
    const val MAX_FEICOES_POR_CAMADA = 8_000

    /** Tamanho da página pedida ao WFS. */
    const val PAGINA = 250

    /** Idade, em dias, a partir da qual a região deve ser atualizada. */
    const val DIAS_PARA_ATUALIZAR = 90

    private val WFS get() = ConsultaOnline.WFS

    /** Nomes que não podem virar coluna de atributo sem mudar. */
    private val RESERVADAS = setOf("fid", "geom", "geometry", "minx", "miny", "maxx", "maxy")

    /** Resumo de um pacote baixado. */
    data class Regiao(
        val arquivo: File,
        val nome: String,
        val centroLat: Double,
        val centroLon: Double,
        val raioKm: Int,
        val geradoEm: String,
        /** Caixa em graus (SIRGAS 2000). */
        val minLon: Double,
        val minLat: Double,
        val maxLon: Double,
        val maxLat: Double,
        val camadas: Int,
        val feicoes: Int,
        /** Camadas que o servidor não entregou inteiras ou não respondeu. */
        val incompletas: List<String>,
        /** Grupos do catálogo que a região cobre. */
        val grupos: List<String> = emptyList(),
        /** Camadas que não precisaram ir ao servidor porque a região anterior já as tinha. */
        val reaproveitadas: Int = 0,
    ) {
        /** Tamanho real do arquivo. */
        val tamanhoBytes: Long get() = arquivo.length()

        fun idadeDias(hoje: LocalDate = LocalDate.now()): Long =
            PacoteRegional.idadeDias(geradoEm, hoje)

        /** Cobre o ponto, com a folga que o perito quer. */
        fun cobre(lat: Double, lon: Double, margemM: Double = 0.0): Boolean =
            PacoteRegional.cobre(doubleArrayOf(minLon, minLat, maxLon, maxLat), lat, lon, margemM)
    }

    /** Caixa (SIRGAS 2000, graus) de um ponto e um raio para fora. */
    fun caixa(lat: Double, lon: Double, raioKm: Double): DoubleArray {
        val dLat = (raioKm * 1000) / 111_320.0
        val dLon = (raioKm * 1000) /
            (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1))
        return doubleArrayOf(lon - dLon, lat - dLat, lon + dLon, lat + dLat)
    }

    fun cobre(caixa: DoubleArray, lat: Double, lon: Double, margemM: Double = 0.0): Boolean {
        val dLat = margemM / 111_320.0
        val dLon = margemM / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1))
        return lon - dLon >= caixa[0] && lat - dLat >= caixa[1] &&
            lon + dLon <= caixa[2] && lat + dLat <= caixa[3]
    }

    /** Quão novo é o que foi baixado (`yyyy-MM-dd`), em dias; Long.MAX_VALUE quando não dá para ler. */
    fun idadeDias(geradoEm: String, hoje: LocalDate = LocalDate.now()): Long = runCatching {
        ChronoUnit.DAYS.between(LocalDate.parse(geradoEm.take(10)), hoje)
    }.getOrDefault(Long.MAX_VALUE)

    /** Geometria em WKB 2D little-endian para a coluna `geom`. */
    fun blobGpkg(geom: Geometry, srs: Int = 4674): ByteArray {
        val wkb = WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(geom)
        // Cabeçalho GeoPackage: "GP", versão 0, flags 1 (little-endian, sem envelope), srs_id.
        val cab = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(1).putInt(srs).array()
        return cab + wkb
    }

    /** Nome de coluna seguro para uma chave de atributo do servidor. */
    fun colunaSegura(nome: String): String {
        val limpo = Regex("[^a-z0-9_]+").replace(nome.lowercase(Locale.ROOT), "_").trim('_')
        val base = limpo.ifEmpty { "atributo" }
        return if (base !in RESERVADAS && !base.first().isDigit()) base else "c_" + base
    }

    // ---------------------------------------------------------------- lugar

    fun pasta(contexto: Context): File = File(contexto.filesDir, "regioes").apply { mkdirs() }

    /** Pacotes que chegaram a abrir, do mais novo para o mais velho. Um que falhe
     *  não derruba a lista. */
    fun listar(contexto: Context): List<Regiao> =
        pasta(contexto).listFiles { f -> f.extension == "" }.orEmpty()
            .mapNotNull { runCatching { ler(it) }.getOrNull() }
            .sortedByDescending { it.geradoEm }

    fun ler(arquivo: File): Regiao {
        val banco = SQLiteDatabase.openDatabase(arquivo.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val meta = mutableMapOf<String, String>()
            banco.rawQuery("SELECT chave, valor FROM pericia_pacote", null).use { c ->
                while (c.moveToNext()) meta[c.getString(0)] = c.getString(1).orEmpty()
            }
            val caixa = meta["caixa"].orEmpty().split(',').mapNotNull { it.toDoubleOrNull() }
            require(caixa.size == 4) { "pacote regional sem caixa" }
            return Regiao(
                arquivo = arquivo,
                nome = meta["nome"].orEmpty().ifBlank { arquivo.nameWithoutExtension },
                centroLat = meta["centro_lat"]?.toDoubleOrNull() ?: 0.0,
                centroLon = meta["centro_lon"]?.toDoubleOrNull() ?: 0.0,
                raioKm = meta["raio_km"]?.toIntOrNull() ?: 0,
                geradoEm = meta["gerado_em"].orEmpty(),
                minLon = caixa[0], minLat = caixa[1], maxLon = caixa[2], maxLat = caixa[3],
                camadas = meta["camadas"]?.toIntOrNull() ?: 0,
                feicoes = meta["feicoes"]?.toIntOrNull() ?: 0,
                incompletas = meta["incompletas"].orEmpty().split('|').filter { it.isNotBlank() },
                grupos = meta["grupos"].orEmpty().split(',').filter { it.isNotBlank() },
                reaproveitadas = meta["reaproveitadas"]?.toIntOrNull() ?: 0,
            )
        } finally {
            banco.close()
        }
    }

    fun apagar(regiao: Regiao) {
        regiao.arquivo.delete()
    }

    // ---------------------------------------------------------------- baixar

    /**
     * Baixa o catálogo inteiro dentro da caixa do ponto e grava as feições já
     * recortadas à caixa.
     *
     * [substituir] aponta para uma região anterior: com [rapido], a camada cuja
     * contagem no servidor (`numberMatched`) for igual à que ela gravou é
     * copiada de lá em vez de baixada.
     */
    @Suppress("LongParameterList")
    suspend fun baixar(
        contexto: Context,
        nome: String,
        lat: Double,
        lon: Double,
        raioKm: Int,
        substituir: File? = null,
        rapido: Boolean = true,
        progresso: (atual: Int, total: Int, camada: String) -> Unit,
    ): Regiao = withContext(Dispatchers.IO) {
        val caixa = caixa(lat, lon, raioKm.toDouble())
        val hoje = LocalDate.now().toString()
        val destino = substituir ?: File(pasta(contexto), "regiao-${System.currentTimeMillis()}")
        val temp = File(destino.parentFile, destino.name + ".baixando")
        temp.delete()

        val banco = SQLiteDatabase.openOrCreateDatabase(temp, null)
        var feicoes = 0
        var camadasOk = 0
        var reaproveitadas = 0
        val incompletas = mutableListOf<String>()
        try {
            banco.execSQL("CREATE TABLE pericia_pacote (chave TEXT PRIMARY KEY, valor TEXT)")
            banco.execSQL(
                "CREATE TABLE pericia_camadas (tabela TEXT PRIMARY KEY, nome TEXT, " +
                    "fonte TEXT, uuid TEXT, data_extracao TEXT, tolerancia_m REAL, tipo TEXT, " +
                    "raio_m REAL, prioridade INTEGER, n_servidor INTEGER)",
            )

            // A região anterior, quando dá para reaproveitar: as contagens do
            // servidor que ela gravou.
            val anterior = if (substituir != null && rapido && substituir.exists()) {
                runCatching {
                    banco.execSQL("ATTACH DATABASE ? AS antigo", arrayOf(substituir.absolutePath))
                    contagensAntigas(banco)
                }.getOrNull()
            } else {
                null
            }

            val camadas = ConsultaOnline.camadas
            camadas.forEachIndexed { i, camada ->
                currentCoroutineContext().ensureActive()
                progresso(i, camadas.size, camada.nome)

                val contagem = anterior?.get(camada.tabela)
                if (contagem != null) {
                    // Só reaproveita se o servidor ainda conta o mesmo número de feições.
                    val tecnico = CatalogoCamadas.porTabela(camada.tabela)?.tecnico ?: camada.tecnico
                    if (contar(tecnico, caixa) == contagem &&
                        copiarCamada(banco, camada.tabela, i)
                    ) {
                        reaproveitadas++
                        val n = banco.rawQuery("SELECT count(*) FROM \"${camada.tabela}\"", null)
                            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
                        if (n > 0) camadasOk++
                        feicoes += n
                        return@forEachIndexed
                    }
                    // Falhou ou não conferiu: baixa de novo.
                }

                val feitas = baixarEGravar(banco, camada, i, caixa, hoje)
                when {
                    feitas == null -> incompletas += camada.nome
                    feitas.second -> {
                        incompletas += "${camada.nome} (cortada: veio só parte das feições)"
                        if (feitas.first > 0) camadasOk++
                        feicoes += feitas.first
                    }
                    else -> {
                        if (feitas.first > 0) camadasOk++
                        feicoes += feitas.first
                    }
                }
            }
            progresso(camadas.size, camadas.size, "")

            if (reaproveitadas == 0 && camadasOk == 0 && incompletas.size == camadas.size) {
                // Nada veio: a mensagem diz o motivo da última falha.
                throw IllegalStateException(motivoDaFalha(ultimaFalha))
            }

            (mapOf(
                "versao" to "regional-$hoje",
                "nome" to nome,
                "gerado_em" to hoje,
                "origem" to "IDE-Sisema (WFS público), geometria original, baixada no aparelho",
                "endpoint" to WFS,
                "centro_lat" to lat.toString(),
                "centro_lon" to lon.toString(),
                "raio_km" to raioKm.toString(),
                "caixa" to caixa.joinToString(","),
                "camadas" to camadasOk.toString(),
                "feicoes" to feicoes.toString(),
                "incompletas" to incompletas.joinToString("|"),
                "grupos" to camadas.map { it.grupo }.distinct().joinToString(","),
                "reaproveitadas" to reaproveitadas.toString(),
            )).forEach { (k, v) ->
                banco.insert("pericia_pacote", null, ContentValues().apply {
                    put("chave", k); put("valor", v)
                })
            }
            if (anterior != null) runCatching { banco.execSQL("DETACH DATABASE antigo") }

            // Cabeçalho GeoPackage: ferramentas GIS abrem o pacote.
            tornarGeoPackage(banco)
        } catch (t: Throwable) {
            banco.close()
            temp.delete()
            throw t
        }
        banco.close()

        if (!temp.renameTo(destino)) {
            destino.delete()
            check(temp.renameTo(destino)) { "não consegui gravar o pacote da região" }
        }
        ler(destino)
    }

    /**
     * Grava [camada] no banco aberto, recortada à caixa, página a página.
     * Devolve as feições gravadas e se a camada veio cortada, ou null (e a
     * tabela desfeita) quando uma página não chegou.
     */
    private suspend fun baixarEGravar(
        banco: SQLiteDatabase,
        camada: CatalogoCamadas.Camada,
        prioridade: Int,
        caixa: DoubleArray,
        hoje: String,
    ): Pair<Int, Boolean>? {
        val saida = camada.tabela
        val mapa = LinkedHashMap<String, String>()
        for (chave in camada.chavesUteis) {
            var c = colunaSegura(chave)
            while (c in mapa.values) c += "_"
            mapa[chave] = c
        }

        banco.execSQL(
            "CREATE TABLE \"$saida\" (fid INTEGER PRIMARY KEY, geom BLOB, " +
                "minx REAL, miny REAL, maxx REAL, maxy REAL" +
                mapa.values.joinToString("") { ", \"$it\" TEXT" } + ")",
        )
        banco.execSQL("CREATE INDEX \"idx_${saida}_caixa\" ON \"$saida\" (maxx, minx, maxy, miny)")

        var indice = 0
        var n = 0
        var lidas = 0
        var truncada = false
        while (true) {
            currentCoroutineContext().ensureActive()
            val feicoes = buscar(camada, caixa, indice)
            if (feicoes == null) {
                banco.execSQL("DROP TABLE \"$saida\"")
                return null
            }
            lidas += feicoes.size
            banco.beginTransaction()
            try {
                for ((geometria, atributos) in feicoes) {
                    val recortada = recortar(geometria, caixa) ?: continue
                    val env = recortada.envelopeInternal
                    banco.insert(
                        "\"$saida\"", null,
                        ContentValues().apply {
                            put("fid", ++n)
                            put("geom", blobGpkg(recortada))
                            put("minx", env.minX); put("miny", env.minY)
                            put("maxx", env.maxX); put("maxy", env.maxY)
                            mapa.forEach { (chave, coluna) ->
                                atributos[chave]?.takeIf { v -> v.isNotBlank() && v != "null" }
                                    ?.let { put(coluna, it) }
                            }
                        },
                    )
                }
                banco.setTransactionSuccessful()
            } finally {
                banco.endTransaction()
            }
            if (feicoes.size < PAGINA) break
            indice += PAGINA
            if (indice >= MAX_FEICOES_POR_CAMADA) {
                truncada = true
                break
            }
        }

        // O servidor pode devolver menos do que tem sem avisar; a contagem mostra o corte.
        if (!truncada) {
            val numerado = contar(
                CatalogoCamadas.porTabela(camada.tabela)?.tecnico ?: camada.tecnico, caixa,
            )
            if (numerado != null && lidas < numerado) truncada = true
        }

        banco.insert(
            "pericia_camadas", null,
            ContentValues().apply {
                put("tabela", saida)
                put("nome", camada.nome)
                put("fonte", camada.fonte)
                put("data_extracao", hoje)
                put("tolerancia_m", 0.0)
                put("tipo", camada.tipo)
                camada.raioM?.let { put("raio_m", it) }
                put("prioridade", prioridade)
                if (!truncada) put("n_servidor", lidas)
            },
        )
        return n to truncada
    }

    /** Número de feições que o servidor informa (`numberMatched`), ou null. */
    internal fun contar(tecnico: String, cx: DoubleArray?): Int? = runCatching {
        val url = URL(
            "$WFS?service=WFS&version=2.0.0&request=GetFeature&" +
                "typeNames=$tecnico&resultType=hits" +
                (cx?.let { "&bbox=" + String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", it[0], it[1], it[2], it[3]) + ",EPSG:4674" } ?: ""),
        )
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        val texto = conn.inputStream.use { it.bufferedReader().readText() }
        Regex("""numberMatched="(\d+)"""").find(texto)?.groupValues?.get(1)?.toInt()
    }.getOrNull()

    /** A contagem do servidor gravada para cada camada na região anterior. */
    private fun contagensAntigas(banco: SQLiteDatabase): Map<String, Int> {
        val contagens = mutableMapOf<String, Int>()
        banco.rawQuery(
            "SELECT tabela, n_servidor FROM antigo.pericia_camadas WHERE n_servidor IS NOT NULL",
            null,
        ).use { while (it.moveToNext()) contagens[it.getString(0)] = it.getInt(1) }
        return contagens
    }

    /** Copia uma camada inteira da região anterior para este banco. Devolve se
     *  copiou; se falhar, desfaz a tabela. */
    private fun copiarCamada(
        banco: SQLiteDatabase,
        tabela: String,
        prioridade: Int,
    ): Boolean = runCatching {
        val esquema = banco.rawQuery(
            "SELECT sql FROM antigo.sqlite_master WHERE type='table' AND name=?",
            arrayOf(tabela),
        ).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: error("sem esquema")
        banco.execSQL(esquema)
        banco.execSQL("INSERT INTO \"$tabela\" SELECT * FROM antigo.\"$tabela\"")
        banco.execSQL(
            "CREATE INDEX \"idx_${tabela}_caixa\" ON \"$tabela\" " +
                "(maxx, minx, maxy, miny)",
        )
        banco.execSQL(
            "INSERT INTO pericia_camadas SELECT tabela, nome, fonte, uuid, " +
                "data_extracao, tolerancia_m, tipo, raio_m, ?, n_servidor " +
                "FROM antigo.pericia_camadas WHERE tabela = ?",
            arrayOf(prioridade, tabela),
        )
    }.isSuccess.also { ok ->
        // Uma cópia pela metade não fica.
        if (!ok) runCatching { banco.execSQL("DROP TABLE IF EXISTS \"$tabela\"") }
    }

    /**
     * Uma página da camada: pelo nome técnico do catálogo e, se o servidor não
     * conhece a camada, pelo nome que o [ResolvedorCamadas] achar. Null quando
     * não veio.
     */
    private fun buscar(
        camada: CatalogoCamadas.Camada,
        caixa: DoubleArray,
        inicio: Int,
    ): List<Pair<Geometry, Map<String, String>>>? {
        fun pedir(tecnico: String) = ConsultaOnline.buscarComMotivo(
            tecnico, caixa[0], caixa[1], caixa[2], caixa[3],
            camada.propriedadesDoServidor, PAGINA,
            "&startIndex=$inicio", 15_000, 60_000,
        )

        var resposta: ConsultaOnline.Busca? =
            pedir(CatalogoCamadas.porTabela(camada.tabela)?.tecnico ?: camada.tecnico)
        if (resposta is ConsultaOnline.Busca.CamadaDesconhecida) {
            resposta = ResolvedorCamadas.resolver(camada)?.let { pedir(it) }
        }
        if (resposta !is ConsultaOnline.Busca.Ok) {
            // Guarda a falha para a mensagem final.
            ultimaFalha = ConsultaOnline.ultimaFalha
        }
        return (resposta as? ConsultaOnline.Busca.Ok)?.feicoes
    }

    /** Última falha de busca, para a mensagem de erro. */
    @Volatile
    private var ultimaFalha: Throwable? = null

    /**
     * O que o usuário lê quando nenhuma camada respondeu, achando a causa na
     * corrente de exceções.
     */
    internal fun motivoDaFalha(e: Throwable?): String {
        var c: Throwable? = e
        while (c != null) {
            when (c) {
                is SSLException, is CertificateException ->
                    return "o aparelho não aceitou o certificado de segurança do " +
                        "servidor do IDE-Sisema; atualize o app e o Android e tente de novo"
                is UnknownHostException ->
                    return "sem internet, ou o endereço do IDE-Sisema não foi encontrado"
                is SocketTimeoutException ->
                    return "o servidor do IDE-Sisema demorou demais a responder; " +
                        "tente um raio menor ou mais tarde"
                is FileNotFoundException ->
                    return "o servidor do IDE-Sisema não achou as camadas (endereço mudou?)"
            }
            c = c.cause
        }
        val detalhe = e?.message?.let { " ($it)" }.orEmpty()
        return "nenhuma camada respondeu$detalhe"
    }

    // --------------------------------------------------------------- recorte

    /** Recorta à caixa com 10% de folga; null quando a geometria fica fora. */
    fun recortar(geom: Geometry, cx: DoubleArray): Geometry? {
        val folgaX = (cx[2] - cx[0]) * 0.1
        val folgaY = (cx[3] - cx[1]) * 0.1
        val janela = Envelope(
            cx[0] - folgaX, cx[2] + folgaX, cx[1] - folgaY, cx[3] + folgaY,
        )
        if (janela.contains(geom.envelopeInternal)) return geom
        if (!janela.intersects(geom.envelopeInternal)) return null
        val corte = runCatching { geom.intersection(geom.factory.toGeometry(janela)) }
            .recoverCatching { geom.buffer(0.0).intersection(geom.factory.toGeometry(janela)) }
            .getOrNull() ?: return geom
        return corte.takeIf { !it.isEmpty }
    }

    // ---------------------------------------------------------------- formato

    /**
     * Carimba o arquivo como GeoPackage padrão OGC. Assim ele pode ser exportado
     * para o QGIS ou qualquer ferramenta GIS sem alterar a estrutura original.
     */
    fun tornarGeoPackage(db: SQLiteDatabase) {
        db.execSQL("PRAGMA application_id = 1196444487")
        db.execSQL("PRAGMA user_version = 10200")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS gpkg_spatial_ref_sys (" +
                "srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY, " +
                "organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, " +
                "definition TEXT NOT NULL, description TEXT)",
        )
        db.execSQL(
            "INSERT OR IGNORE INTO gpkg_spatial_ref_sys VALUES (" +
                "'Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', NULL)",
        )
        db.execSQL(
            "INSERT OR IGNORE INTO gpkg_spatial_ref_sys VALUES (" +
                "'Undefined geographic SRS', 0, 'NONE', 0, 'undefined', NULL)",
        )
        db.execSQL(
            "INSERT OR IGNORE INTO gpkg_spatial_ref_sys VALUES (" +
                """'SIRGAS 2000', 4674, 'EPSG', 4674, 'GEOGCS["SIRGAS 2000",""" +
                """DATUM["Sistema_de_Referencia_Geocentrico_para_las_AmericaS_2000",""" +
                """SPHEROID["GRS 1980",6378137,298.257222101]],""" +
                """PRIMEM["Greenwich",0],UNIT["degree",0.0174532925199433],""" +
                """AUTHORITY["EPSG","4674"]]', 'SIRGAS 2000')""",
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS gpkg_contents (" +
                "table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, " +
                "identifier TEXT UNIQUE, description TEXT DEFAULT '', " +
                "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), " +
                "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER)",
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS gpkg_geometry_columns (" +
                "table_name TEXT NOT NULL, column_name TEXT NOT NULL, " +
                "geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, " +
                "z TINYINT NOT NULL, m TINYINT NOT NULL, " +
                "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name))",
        )

        db.rawQuery("SELECT tabela, nome, fonte FROM pericia_camadas", null).use { cursor ->
            while (cursor.moveToNext()) {
                val tabela = cursor.getString(0)
                val caixa = db.rawQuery(
                    "SELECT min(minx), min(miny), max(maxx), max(maxy), count(*) " +
                        "FROM \"$tabela\"",
                    null,
                ).use { c ->
                    if (c.moveToFirst() && c.getInt(4) > 0) {
                        doubleArrayOf(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3))
                    } else {
                        null
                    }
                }
                if (caixa != null) {
                    db.execSQL(
                        "INSERT OR REPLACE INTO gpkg_contents " +
                            "(table_name, data_type, identifier, description, min_x, min_y," +
                            " max_x, max_y, srs_id) " +
                            "VALUES (?,?,?,?,?,?,?,?,4674)",
                        arrayOf(
                            tabela, "features", cursor.getString(1),
                            "IDE-Sisema · ${cursor.getString(2)}",
                            caixa[0], caixa[1], caixa[2], caixa[3],
                        ),
                    )
                    db.execSQL(
                        "INSERT OR REPLACE INTO gpkg_geometry_columns " +
                            "VALUES (?, 'geom', 'GEOMETRY', 4674, 0, 0)",
                        arrayOf(tabela),
                    )
                }
            }
        }
    }

    /** Cópia do pacote como GeoPackage para compartilhar, sem tocar no original. */
    fun exportar(contexto: Context, r: Regiao): File {
        val nome = r.nome.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(40).ifBlank { "regiao" }
        val copia = File(contexto.cacheDir, "camadas-ide-sisema-$nome.gpkg")
        r.arquivo.copyTo(copia, overwrite = true)
        val banco = SQLiteDatabase.openDatabase(copia.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            tornarGeoPackage(banco)
        } finally {
            banco.close()
        }
        return copia
    }
}
