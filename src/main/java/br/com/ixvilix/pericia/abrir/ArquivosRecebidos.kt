package br.com.ixvilix.pericia.abrir

import br.com.ixvilix.pericia.captura.ExifCoordenada
import br.com.ixvilix.pericia.geo.ImportadorCamadas
import br.com.ixvilix.pericia.geo.ShapefileIO
import br.com.ixvilix.pericia.geo.Utm
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * Triagem dos arquivos recebidos pelo app: reconhece o que chegou e roda o importador.
 *
 * Este objeto aceita KML, ZIP de Shapefile, GeoJSON, CSV, GPX e fotos geotags.
 * Trata compartilhamentos múltiplos: as partes de um Shapefile agrupadas numa
 * camada e as fotos do mesmo envio numa camada de pontos.
 *
 * PDF também é reconhecido aqui, mas não vira camada.
 */
object ArquivosRecebidos {

    /** O que o reconhecimento encontrou. Nome curto, fácil de pôr numa linha. */
    enum class Formato { KML, KMZ, GEOJSON, GPX, ZIP, SHP, PARTE_SHAPEFILE, CSV, PDF, FOTO, DESCONHECIDO }

    /** Um arquivo recebido: o nome como veio (o tipo ajuda em quem não tem extensão) e o conteúdo. */
    class Arquivo(val nome: String, val bytes: ByteArray, val tipo: String? = null)

    /** Uma camada aberta do que chegou. */
    class Camada(
        val nome: String,
        val formato: String, // "kml" | "kmz" | "geojson" | "gpx" | "zip" | "shp" | "csv" | "foto"
        val feicoes: List<Pair<Geometry, Map<String, String>>>,
        val avisos: List<String>
    )

    /** O resultado total: camadas lidas e, à parte, o que não deu para abrir e por quê. */
    class Lido(val camadas: List<Camada>, val falhas: List<String>)

    /** O que o app sabe ler, em linguagem de gente — para usar nas mensagens. */
    const val FORMATOS = "KML, KMZ, Shapefile (.zip, .shp ou as partes juntas), GeoJSON, GPX, planilha CSV de coordenadas, foto com GPS e PDF"

    /** Se é PDF, pelo nome ou pelo tipo, sem abrir o arquivo. */
    fun ehPdf(nome: String, tipo: String?): Boolean {
        if (nome.lowercase().endsWith(".pdf")) return true
        // Parameters after ';' are dropped, so "application/pdf; charset=binary" still matches.
        return tipo?.lowercase()?.substringBefore(';')?.trim() == "application/pdf"
    }

    /** Formato pelos bytes (a fonte da verdade) e, quando cabe, pela extensão. */
    fun formato(a: Arquivo): Formato {
        val b = a.bytes
        val ext = a.nome.substringAfterLast('.', "").lowercase()
        // Parte de um Shapefile compartilhada sozinha: nada dá para abrir só com ela.
        if (ext in PARTES) return Formato.PARTE_SHAPEFILE
        if (a.nome.lowercase().endsWith(".shp.xml")) return Formato.PARTE_SHAPEFILE

        // PDF is checked before the ZIP and photo signatures.
        if (comeca(b, "%PDF")) return Formato.PDF
        // The bytes are "PK\3\4". The ZIP is labelled KMZ only when it holds a .kml and no .shp.
        // An unreadable ZIP yields no entries and stays ZIP.
        if (b.size >= 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() && b[2] == 3.toByte() && b[3] == 4.toByte()) {
            // A assinatura do ZIP se repete em vários formatos zipados, então ela não prova o formato: olhar dentro do zip.
            val entradas = entradasDoZip(b)
            // ZIP contendo KML (sem Shapefile dentro) é KMZ.
            return if (entradas.any { it.endsWith(".shp") }) Formato.ZIP
            else if (entradas.any { it.endsWith(".kml") }) Formato.KMZ
            else Formato.ZIP
        }
        // Foto JPEG, HEIC ou HEIF.
        if (b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()) return Formato.FOTO
        if (b.size >= 12) {
            // Bytes 4 to 11 hold "ftyp" plus the brand. ISO-8859-1 maps each byte to one char, so
            // the string is always 8 chars.
            val marca = String(b, 4, 8, Charsets.ISO_8859_1)
            if (marca == "ftypheic" || marca == "ftypheix" || marca == "ftypmif1") return Formato.FOTO
        }
        // O cabeçalho binário do Shapefile.
        if (b.size >= 100 && ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).getInt(0) == 9994) return Formato.SHP

        // A extensão ajuda no que o app monta pronto.
        when (ext) {
            "kml" -> return Formato.KML
            "geojson", "json" -> return Formato.GEOJSON
            "gpx" -> return Formato.GPX
            "csv", "txt" -> return Formato.CSV
            "shp" -> return Formato.SHP
        }
        // The photo extensions are checked only after the byte signatures and the known text
        // extensions.
        if (ext in ExifCoordenada.EXTENSOES_FOTO) return Formato.FOTO

        // Sem extensão conhecida: o tipo informado ou o texto do início dizem quase sempre o formato.
        val mime = a.tipo?.lowercase()?.substringBefore(';')?.trim()
        when (mime) {
            "text/csv", "text/comma-separated-values" -> return Formato.CSV
            "application/vnd.google-earth.kml+xml" -> return Formato.KML
            "application/geo+json", "application/vnd.geo+json" -> return Formato.GEOJSON
            "application/gpx+xml" -> return Formato.GPX
        }
        // Only the first 4096 bytes are decoded. A multibyte UTF-8 character split at the cut
        // makes the whole head fall back to windows-1252, which is harmless because the markers
        // checked below are plain ASCII.
        val cabeca = texto(b.copyOf(minOf(b.size, 4096))).trimStart()
        return when {
            cabeca.contains("<kml", ignoreCase = true) -> Formato.KML
            cabeca.contains("<gpx", ignoreCase = true) -> Formato.GPX
            cabeca.startsWith("{") -> Formato.GEOJSON
            // Planilha sem extensão: uma linha com números e sem nenhum byte 0. UTF-16, que tem byte 0, fica de fora.
            cabeca.isNotEmpty() && !cabeca.startsWith("<") && cabeca.any { it.isDigit() } && b.none { it == 0.toByte() } -> Formato.CSV
            else -> Formato.DESCONHECIDO
        }
    }

    /**
     * Abre tudo o que chegou.
     */
    fun ler(arquivos: List<Arquivo>, perto: Pair<Double, Double>?): Lido {
        val entradas = arquivos.map { it to formato(it) }
        val camadas = mutableListOf<Camada>()
        val falhas = mutableListOf<String>()

        // Shapefiles primeiro, agrupados pelo nome: as partes lado a lado.
        val shapefiles = entradas.filter { it.second == Formato.SHP || it.second == Formato.PARTE_SHAPEFILE }
        // Grouping uses the lowercased base name, so "Rio.SHP", "rio.dbf" and "rio.shp.xml" all
        // fall under "rio".
        for (grupo in shapefiles.groupBy { baseShapefile(it.first.nome) }.values) {
            // If a group has several .shp files, only the first is read.
            val shp = grupo.firstOrNull { it.second == Formato.SHP }?.first
            if (shp == null) {
                falhas += "\"${grupo.first().first.nome}\" é só uma parte do Shapefile: " +
                    "abra o .shp ou compartilhe as partes juntas (ou o .zip)."
                continue
            }
            try {
                val avisos = mutableListOf<String>()
                val feicoes = lerShp(
                    shp = shp.bytes,
                    dbf = lerParte(grupo, "dbf"),
                    prj = lerParte(grupo, "prj")?.toString(Charsets.UTF_8),
                    cpg = lerParte(grupo, "cpg")?.toString(Charsets.US_ASCII),
                    perto = perto,
                    avisos = avisos
                )
                // The missing .dbf warning is added only after a successful read. If the read
                // throws, only the failure is reported.
                if (lerParte(grupo, "dbf") == null)
                    avisos += "Veio só o .shp, sem o .dbf: as feições entram sem os atributos. " +
                        "Para trazê-los, compartilhe as partes juntas ou o .zip."
                if (feicoes.isEmpty()) {
                    falhas += "\"${shp.nome}\": o Shapefile não tem nenhuma feição com geometria."
                } else {
                    camadas += Camada(semExtensao(shp.nome), "shp", feicoes, avisos)
                }
            } catch (e: Exception) {
                falhas += "\"${shp.nome}\": ${e.message ?: "Shapefile inválido."}"
            }
        }

        // As fotos do mesmo envio viram uma camada de pontos.
        val fotos = entradas.filter { it.second == Formato.FOTO }.map { it.first }
        if (fotos.isNotEmpty()) {
            val pontos = mutableListOf<Pair<Geometry, Map<String, String>>>()
            for (foto in fotos) {
                // The importer picks the reader by extension, so a photo without a known photo
                // extension is passed as ".jpg".
                val resultadoFoto = ImportadorCamadas.ler(
                    if (foto.nome.substringAfterLast('.', "").lowercase() in ExifCoordenada.EXTENSOES_FOTO)
                        foto.nome else comExtensao(foto.nome, "jpg"),
                    foto.bytes
                )
                when (resultadoFoto) {
                    is ImportadorCamadas.Resultado.Ok -> pontos += resultadoFoto.feicoes
                    is ImportadorCamadas.Resultado.Falha ->
                        falhas += "\"${foto.nome}\": ${resultadoFoto.motivo}"
                }
            }
            if (pontos.isNotEmpty()) {
                // The count is of points, not photos. With three photos where one has no GPS, the
                // name is "Fotos (2)".
                val nome = if (fotos.size == 1) semExtensao(fotos.first().nome) else "Fotos (${pontos.size})"
                camadas += Camada(nome, "foto", pontos, emptyList())
            }
        }

        // O resto, arquivo por arquivo.
        for ((arquivo, formato) in entradas) {
            when (formato) {
                Formato.KML -> importador(arquivo, "kml", camadas, falhas)
                Formato.KMZ -> importador(arquivo, "kmz", camadas, falhas)
                Formato.GEOJSON -> importador(arquivo, "geojson", camadas, falhas)
                Formato.GPX -> importador(arquivo, "gpx", camadas, falhas)
                Formato.ZIP -> {
                    // Um ZIP com KML e sem Shapefile já saiu como KMZ.
                    val entradas = entradasDoZip(arquivo.bytes)
                    when {
                        entradas.any { it.endsWith(".shp") || it.endsWith(".kml") } ->
                            importador(arquivo, "zip", camadas, falhas)
                        // Entry names are stored without folders, so "xl/workbook.xml" shows up as
                        // "workbook.xml". That marks an Excel workbook.
                        entradas.contains("workbook.xml") ->
                            falhas += "\"${arquivo.nome}\" é planilha do Excel: salve como CSV " +
                                "(separado por ponto e vírgula) e abra de novo."
                        else -> falhas += "\"${arquivo.nome}\": o .zip não tem Shapefile (.shp) nem KML."
                    }
                }
                // Only CsvCoordenadas.Recusado becomes a failure line. Any other exception leaves
                // ler.
                Formato.CSV -> try {
                    val lido = CsvCoordenadas.ler(texto(arquivo.bytes), perto)
                    camadas += Camada(semExtensao(arquivo.nome), "csv", planilha(lido), lido.avisos)
                } catch (e: CsvCoordenadas.Recusado) {
                    falhas += "\"${arquivo.nome}\": ${e.message}"
                }
                Formato.DESCONHECIDO -> falhas += "O app não reconheceu " +
                    "\"${arquivo.nome}\". Ele abre $FORMATOS."
                // PDF não vira camada; FOTO, SHP e PARTE_SHAPEFILE já rodaram lá em cima.
                Formato.PDF, Formato.FOTO, Formato.SHP, Formato.PARTE_SHAPEFILE -> {}
            }
        }
        return Lido(camadas, falhas)
    }

    /** O conteúdo da parte com a extensão pedida (qualquer maiúscula/minúscula). */
    private fun lerParte(grupo: List<Pair<Arquivo, Formato>>, ext: String): ByteArray? =
        grupo.firstOrNull { it.first.nome.lowercase().endsWith(".$ext") }?.first?.bytes

    private fun importador(a: Arquivo, ext: String, camadas: MutableList<Camada>, falhas: MutableList<String>) {
        when (val r = ImportadorCamadas.ler(comExtensao(a.nome, ext), a.bytes)) {
            is ImportadorCamadas.Resultado.Ok ->
                camadas += Camada(semExtensao(a.nome), ext, r.feicoes, r.avisos)
            is ImportadorCamadas.Resultado.Falha -> falhas += "\"${a.nome}\": ${r.motivo}"
        }
    }

    private val gf = GeometryFactory()

    /** Planilha de coordenadas: ponto por ponto e, marcada como polígono, um polígono primeiro. */
    private fun planilha(lido: CsvCoordenadas.Lido): List<Pair<Geometry, Map<String, String>>> {
        val pontos = lido.pontos.map {
            gf.createPoint(Coordinate(it.lon, it.lat)) to
                (it.nome?.let { n -> mapOf("name" to n) } ?: emptyMap())
        }
        if (!lido.ehPoligono) return pontos
        // The ring always gets a closing copy of the first point. If the sheet already repeated it
        // (A,B,C,A), the ring becomes A,B,C,A,A and the check below drops one A.
        var anel = buildList {
            for (p in lido.pontos) add(Coordinate(p.lon, p.lat))
            add(Coordinate(lido.pontos[0].lon, lido.pontos[0].lat)) // fechar o anel
        }
        // A planilha já trazia o anel fechado: tira o fecho repetido.
        if (anel.first().equals2D(anel[anel.size - 2])) anel = anel.dropLast(1)
        // Se a ordem dos vértices cruzou as linhas, o polígono sai inválido e o buffer(0) o conserta; se nem dá para montá-lo, ficam só os pontos.
        val fechado = runCatching { gf.createPolygon(anel.toTypedArray()) }
            .getOrNull() ?: return pontos
        val poligono = if (fechado.isValid) fechado else fechado.buffer(0.0)
        // When there is a polygon, it always comes first, ahead of the points.
        return listOf(poligono to emptyMap<String, String>()) + pontos
    }

    /** Lê um Shapefile cuja parte chegou solta, na medida do possível. */
    @Throws(ShapefileIO.Recusado::class)
    private fun lerShp(
        shp: ByteArray,
        dbf: ByteArray?,
        prj: String?,
        cpg: String?,
        perto: Pair<Double, Double>?,
        avisos: MutableList<String>
    ): List<Pair<Geometry, Map<String, String>>> {
        fun pareceMetros(): Boolean {
            // A file shorter than the 100-byte header never counts as metres and goes straight to
            // the normal read below.
            if (shp.size < 100) return false
            // Offset 36 of the .shp header is Xmin of the bounding box, a little-endian double.
            // Degrees never exceed 180 in absolute value, so Xmin = 350000.0 means projected
            // metres.
            val x = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN).getDouble(36)
            return kotlin.math.abs(x) > 180
        }
        if (prj == null && pareceMetros()) {
            if (perto == null)
                throw ShapefileIO.Recusado(
                    "o Shapefile veio sem o .prj e em metros: sem o fuso UTM, o app não sabe onde ele fica. " +
                        "Compartilhe o .prj junto (ou o .zip) ou ligue a localização para usar o fuso de onde você está."
                )
            val lon = perto.second
            // Offset 44 is Ymin. A value of at least 1,000,000 is read as south, so 7,400,000
            // gives "S" and 850,000 gives "N".
            val y = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN).getDouble(44)
            // The zone comes from the device longitude in perto, not from the file. A Shapefile
            // from another zone lands in the wrong place, which is why a warning is always added.
            val zona = Utm.zonaDe(lon)
            val hemisferio = if (y >= 1_000_000) "S" else "N"
            // As coordenadas não cabem em graus: lidas como UTM SIRGAS 2000 no fuso de onde a pessoa está.
            val semPrj = "PROJCS[\"SIRGAS 2000 / UTM zone ${zona}${hemisferio}\"," +
                "GEOGCS[\"SIRGAS 2000\"]]"
            val li = ShapefileIO.ler(shp, dbf, semPrj, cpg)
            avisos += "Shapefile sem o .prj: lido como UTM fuso $zona$hemisferio " +
                "(SIRGAS 2000), o de onde você está. Confira no mapa; para não ter dúvida, " +
                "compartilhe o .prj junto ou o .zip."
            avisos += li.avisos
            return li.feicoes
        }
        val li = ShapefileIO.ler(shp, dbf, prj, cpg)
        avisos += li.avisos
        return li.feicoes
    }

    /**
     * These are the sidecar extensions that never open alone.
     */
    private val PARTES = setOf("dbf", "prj", "cpg", "shx", "qix", "sbn", "sbx", "qmd")

    /** O nome comum das partes: tudo antes da extensão, em minúsculas. */
    private fun baseShapefile(nome: String): String =
        nome.lowercase().removeSuffix(".shp.xml").substringBeforeLast('.')

    private fun semExtensao(nome: String): String {
        // A name that is only an extension, such as ".shp", keeps the whole name. The result is
        // capped at 60 chars.
        val base = nome.substringBeforeLast('.').ifBlank { nome }
        return base.take(60)
    }

    /** O nome com a extensão que o importador pede (ele confia na extensão). */
    private fun comExtensao(nome: String, ext: String): String {
        val atual = nome.substringAfterLast('.', "").lowercase()
        // With no dot, "mapa" becomes "mapa.kml". A blank base becomes "arquivo.kml".
        return if (atual == ext) nome else "${nome.substringBeforeLast('.').ifBlank { "arquivo" }}.$ext"
    }

    private fun comeca(b: ByteArray, s: String): Boolean =
        b.size >= s.length && s.indices.all { b[it] == s[it].code.toByte() }

    /** Os nomes das entradas de um ZIP, em minúsculas, sem pastas nem sobras do macOS; vazio se o ZIP não abre. */
    internal fun entradasDoZip(b: ByteArray): List<String> = try {
        val nomes = mutableListOf<String>()
        ZipInputStream(b.inputStream()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                val curto = e.name.substringAfterLast('/').lowercase()
                // Directories, "._" AppleDouble files and anything under "__MACOSX" are left out,
                // so they never count as .shp or .kml.
                if (!e.isDirectory && !curto.startsWith("._") && !e.name.contains("__MACOSX")) nomes += curto
            }
        }
        nomes
    } catch (e: Throwable) {
        emptyList()
    }

    /** Texto do arquivo: UTF-8 se válido, senão windows-1252. */
    internal fun texto(b: ByteArray): String {
        // The UTF-8 BOM is removed so it neither reaches the text nor breaks the startsWith
        // checks.
        val semBom = if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            b.copyOfRange(3, b.size) else b
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(semBom)).toString()
        } catch (e: CharacterCodingException) {
            // The String constructor replaces bytes it cannot map instead of throwing, so this
            // fallback always returns text.
            String(semBom, charset("windows-1252"))
        }
    }
}
