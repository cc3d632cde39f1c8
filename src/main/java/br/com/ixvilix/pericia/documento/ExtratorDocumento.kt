/*
 * Turns the per-page text of a document into structured findings for the app. `extrair` first
 * collapses whitespace and votes, over all pages together, on the most-cited UTM zone and datum.
 * It then scans each page line by line for UTM, DMS and decimal coordinates, keeping each one's
 * offset in the page. Those offsets group nearby coordinates of the same format into vertex
 * sequences. A page with fewer than three coordinates may instead yield a bearing memorial walked
 * from its first UTM point. Facts, activity codes, dates and numbered conditions are scanned
 * separately per page, and the object holds no mutable state.
 */
package br.com.ixvilix.pericia.documento

import br.com.ixvilix.pericia.geo.Utm
import java.time.LocalDate
import java.util.Locale

/**
 * Lê o texto de um documento (uma string por página, como o [LeitorPdf] entrega) e acha o que o
 * app usa: coordenadas (decimais, GMS e UTM, com o fuso e o datum citados), sequências de
 * vértices (tabelas, poligonais fechadas e memoriais por rumo/azimute), fatos (áreas, vazões,
 * volumes), códigos de atividade da DN 217, condicionantes com prazo, datas e o tipo do documento.
 */
object ExtratorDocumento {

    /**
     * `tipoDe` picks the value and `nomeSugerido` shows its `rotulo` in place of a generic file
     * name.
     */
    enum class TipoDocumento(val rotulo: String) {
        LICENCA("Licença ambiental"), PARECER("Parecer único"), AUTO_INFRACAO("Auto de infração"),
        BOLETIM("Boletim de ocorrência"), OUTORGA("Outorga ou uso insignificante"),
        MEMORIAL("Memorial descritivo"), LAUDO("Laudo ou relatório técnico"), OUTRO("Documento"),
    }

    /**
     * `easting` and `northing` are set only for UTM readings and for vertices walked by
     * `memorial`; `comFuso` and `memorial` depend on that. `pagina` starts at 1, and `trecho` is
     * the trimmed source line, at most 240 characters.
     */
    data class Coordenada(
        val lat: Double,
        val lon: Double,
        val easting: Double?,
        val northing: Double?,
        val formato: String,
        val rotulo: String?,
        val pagina: Int,
        val trecho: String,
        val avisos: List<String>,
        /** O fuso aplicado vem primeiro. */
        val fusosPossiveis: List<Int>,
    )

    /**
     * For a closed sequence the repeated closing vertex is already removed, and `fusosPossiveis`
     * is copied from the first vertex.
     */
    data class Sequencia(
        val nome: String,
        val pagina: Int,
        val vertices: List<Coordenada>,
        val fechado: Boolean,
        val fusosPossiveis: List<Int>,
        val nota: String? = null,
    )

    /**
     * `valor` keeps the number as written plus its unit, for example "12,5 ha", without converting
     * it.
     */
    data class Fato(val tipo: String, val valor: String, val pagina: Int, val trecho: String)

    data class CodigoLido(val codigo: String, val descricao: String?, val pagina: Int)

    /**
     * `prazoData` is filled only when the deadline is written as a date; counted terms stay in
     * `prazoTexto` for `vencimento`.
     */
    data class CondicionanteLida(
        val numero: String,
        val pagina: Int,
        val descricao: String,
        val prazoTexto: String?,
        val prazoData: LocalDate?,
    )

    data class DataLida(val data: LocalDate, val pagina: Int, val trecho: String)

    data class Resultado(
        val tipo: TipoDocumento,
        val sequencias: List<Sequencia>,
        val coordenadas: List<Coordenada>,
        val fatos: List<Fato>,
        val codigos: List<CodigoLido>,
        val condicionantes: List<CondicionanteLida>,
        val datas: List<DataLida>,
        /** Nenhuma página com texto (PDF escaneado sem OCR). */
        val vazio: Boolean,
    )

    // ---------- números e lugares ----------

    /** Número métrico em pt-BR: "1.234,56", "1234,56", "1234.56", "1.234" (milhar). */
    fun numeroMetrico(s: String): Double? = ConferenciaPoligonal.numeroBr(s)

    /** Caixa de Minas Gerais (com folga de uns 20 km). */
    fun emMg(lat: Double, lon: Double): Boolean = lat in -23.0..-14.2 && lon in -51.1..-39.8

    /** A coordenada UTM recalculada no [fuso]; null se ela não veio em UTM. */
    fun comFuso(c: Coordenada, fuso: Int): Coordenada? {
        // DMS and decimal readings carry no easting or northing, so they return null here.
        val e = c.easting ?: return null
        val n = c.northing ?: return null
        val (lat, lon) = Utm.inverter(e, n, fuso, true)
        // The datum warning is kept, the old out-of-MG warning is dropped, the "zone not cited"
        // note is rewritten with the new zone, and the box check is redone for the new position.
        val avisos = c.avisos.filterNot { it.startsWith(AVISO_FORA) }
            .map { if (it.startsWith("O documento não cita o fuso")) "O documento não cita o fuso: usado o fuso $fuso." else it } +
            (if (emMg(lat, lon)) emptyList() else listOf("$AVISO_FORA no fuso $fuso: confira o fuso e o datum."))
        // The chosen zone is put first to keep the "applied zone first" rule, and `distinct`
        // removes its earlier copy further down the list.
        return c.copy(lat = lat, lon = lon, formato = "UTM fuso $fuso", avisos = avisos,
            fusosPossiveis = (listOf(fuso) + c.fusosPossiveis).distinct())
    }

    /** Vencimento de um prazo "N dias/meses/anos" (em algarismos ou por extenso) contado de [base]. */
    fun vencimento(base: LocalDate, prazoTexto: String): LocalDate? {
        // `RE_PRAZO` is case-sensitive and the `EXTENSO` keys are lowercase, so the text is
        // lowercased first.
        val m = RE_PRAZO.find(prazoTexto.lowercase(LOCALE)) ?: return null
        // Group 1 holds either digits or a spelled-out number. For example, "noventa (90) dias"
        // gives 90 from `EXTENSO`, and "30 dias" gives 30 from `toLongOrNull`; a word missing from
        // the table gives null.
        val n = m.groupValues[1].toLongOrNull() ?: EXTENSO[m.groupValues[1].trim()] ?: return null
        val u = m.groupValues[2]
        return when {
            u.startsWith("dia") -> base.plusDays(n)
            // "mês" and "meses" both start with "m"; the only other unit the regex allows is
            // "ano(s)", which falls to years.
            u.startsWith("m") -> base.plusMonths(n)
            else -> base.plusYears(n)
        }
    }

    /** Nome para mostrar: o do arquivo, ou o tipo com a 1ª data quando o nome é só número ou "scan". */
    fun nomeSugerido(nome: String, r: Resultado): String {
        // A name counts as generic when it is blank, or is an optional prefix followed only by
        // digits, spaces and `_ - . ( )`. For example "scan_0012" or "0045" is generic, while
        // "scan_0012.pdf" is not, because the letters after the dot match nothing.
        val generico = nome.isBlank() || Regex("""(?i)^(scan|img|doc|documento|digitaliza\w*|arquivo)?[\s_\-\d.()]*$""").matches(nome)
        if (!generico || r.tipo == TipoDocumento.OUTRO) return nome
        // This uses the first date in page order, for example "Licença ambiental de dd/MM/yyyy";
        // with no date it is just the label.
        return r.tipo.rotulo + (r.datas.firstOrNull()?.let { " de " + it.data.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) } ?: "")
    }

    // ---------- entrada ----------

    /** Analisa o documento; [paginasLidas] na ordem, a 1ª é a página 1. */
    fun extrair(paginasLidas: List<String>): Resultado {
        // O OCR junta as palavras de uma linha com três espaços (OrdemLinhas): lido como o texto da camada de texto.
        val paginas = paginasLidas.map { it.replace(Regex("[ \t]+"), " ") }
        // The joined text feeds the zone vote, the datum vote and `tipoDe`, so a zone cited on one
        // page applies to coordinates on every page.
        val todo = paginas.joinToString("\n")
        // `RE_FUSO` captures the zone in group 1 or group 2, depending on the branch, so the first
        // non-empty group is taken. Only zones 18 to 25 are counted, and the most frequent one
        // wins.
        val fusoCitado = FusoCitadoGrouping(RE_FUSO.findAll(todo).mapNotNull { m ->
            m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.toInt()
        }.filter { it in 18..25 }.toList()).eachCount().maxByOrNull { it.value }?.key
        // `normalizarDatum` maps spellings such as "SAD-69" and "sad 69" to one key so that their
        // counts add up.
        val datum = DatumCitadoGrouping(RE_DATUM.findAll(todo).map { normalizarDatum(it.value) })
            .eachCount().maxByOrNull { it.value }?.key
        val coordenadas = mutableListOf<Coordenada>()
        val sequencias = mutableListOf<Sequencia>()
        paginas.forEachIndexed { i, texto ->
            val daPagina = coordenadasDaPagina(texto, i + 1, fusoCitado, datum)
            coordenadas += daPagina.map { it.second }
            sequencias += sequenciasDaPagina(daPagina, i + 1)
            // The memorial fallback runs only on pages too sparse to form a table, and it still
            // needs a UTM point among those coordinates to start from.
            if (daPagina.size < 3) memorial(texto, i + 1, daPagina.map { it.second })?.let { sequencias += it }
        }
        // Facts are not deduplicated, unlike codes and dates.
        val fatos = paginas.flatMapIndexed { i, t -> fatosDaPagina(t, i + 1) }
        val codigos = paginas.flatMapIndexed { i, t ->
            RE_CODIGO.findAll(t).map { m ->
                val codigo = "${m.groupValues[1].uppercase()}-${m.groupValues[2]}-${m.groupValues[3]}-${m.groupValues[4]}"
                // The description is the rest of the line after the code, stripped of separators,
                // cut to 160 characters and dropped when shorter than 3. `distinctBy` keeps the
                // first occurrence of each code.
                val resto = t.substring(m.range.last + 1).substringBefore('\n')
                    .trim(' ', '-', '–', ':', '|', '\t').take(160)
                CodigoLido(codigo, resto.takeIf { it.length >= 3 }, i + 1)
            }.toList()
        }.distinctBy { it.codigo }
        // A date repeated across pages is kept once, with its first page and line.
        val datas = paginas.flatMapIndexed { i, t -> datasDaPagina(t, i + 1) }.distinctBy { it.data }
        return Resultado(
            tipo = tipoDe(todo),
            sequencias = sequencias,
            coordenadas = coordenadas,
            fatos = fatos,
            codigos = codigos,
            condicionantes = paginas.flatMapIndexed { i, t -> condicionantesDaPagina(t, i + 1) },
            datas = datas,
            vazio = paginas.all { it.isBlank() },
        )
    }

    // ---------- coordenadas ----------

    private const val AVISO_FORA = "Fora de Minas Gerais"
    private val LOCALE = Locale("pt", "BR")
    /**
     * The grouped-thousands branch comes first so that "7.812.345,12" is read whole instead of as
     * "7.812" followed by more numbers.
     */
    private const val NUM = """\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?"""
    private val RE_NUM = Regex(NUM)
    /**
     * This matches forms such as "fuso 23", "zona UTM: 24" or "UTM 23K".
     */
    private val RE_FUSO = Regex("""(?i)\b(?:fuso|zona)\s*(?:UTM\s*)?[:=]?\s*(\d{2})(?!\d)|\bUTM\s*(\d{2})\s*[KLS]?\b""")
    private val RE_DATUM = Regex("""(?i)SIRGAS\s*-?\s*2000|SAD\s*-?\s*69|WGS\s*-?\s*84|C[óo]rrego\s+Alegre""")
    /**
     * In the first branch the sign is optional and whitespace is required between the two numbers,
     * with an optional "e". In the second branch both numbers are negative and a `,`, `;` or `/`
     * separator is required. The lookbehinds stop a match from starting inside another number, and
     * the second value always needs two integer digits.
     */
    private val RE_DECIMAL = Regex("""(?<![\d.,])(-?\d{1,2}[.,]\d{4,})\s*[,;/]?\s+(?:e\s+)?(-?\d{2}[.,]\d{4,})|(?<![\d.,])(-\d{1,2}[.,]\d{4,})\s*[,;/]\s*(-\d{2}[.,]\d{4,})""")
    /**
     * The groups are: 1 sign, 2 degrees, 3 minutes, 4 seconds (with comma or dot decimals) and 5
     * the hemisphere letter, where O and L are the Portuguese west and east.
     */
    private val RE_GMS = Regex("""(?<![\d.,])(-)?(\d{1,2})\s*[°º]\s*(\d{1,2})\s*['′’]\s*(\d{1,2}(?:[.,]\d+)?)\s*(?:"|''|″|”)?\s*([NSWOL])?(?![a-zà-ú])""")
    /**
     * Whitespace is removed from the label later, so "V - 12" becomes "V-12" and "Ponto 3" becomes
     * "Ponto3".
     */
    private val RE_ROTULO = Regex("""^\s*((?:V|P|M|PT|MC|VT|Ponto|Vértice|Marco)\s*[-.]?\s*\d{1,4}[A-Z]?)\b""", RegexOption.IGNORE_CASE)

    /**
     * Both SIRGAS and SAD start with S; the presence of "69" tells them apart, and every C
     * spelling falls to "Córrego Alegre".
     */
    private fun normalizarDatum(s: String): String = when (s.uppercase().first()) {
        'S' -> if (s.contains("69")) "SAD 69" else "SIRGAS 2000"
        'W' -> "WGS 84"
        else -> "Córrego Alegre"
    }

    /** Coordenadas da página, com a posição no texto, na ordem em que aparecem. */
    private fun coordenadasDaPagina(texto: String, pagina: Int, fusoCitado: Int?, datum: String?): List<Pair<Int, Coordenada>> {
        val saida = mutableListOf<Pair<Int, Coordenada>>()
        // `pos` tracks each line's offset in the page; the `+1` covers the `'\n'` removed by
        // `split`. These offsets are the distances `sequenciasDaPagina` measures.
        var pos = 0
        for (linha in texto.split('\n')) {
            val inicio = pos
            pos += linha.length + 1
            val rotulo = RE_ROTULO.find(linha)?.groupValues?.get(1)?.replace(Regex("""\s+"""), "")
            val trecho = linha.trim().take(240)
            val achadas = utmDaLinha(linha, pagina, fusoCitado, datum, rotulo, trecho) +
                gmsDaLinha(linha, pagina, rotulo, trecho) + decimaisDaLinha(linha, pagina, rotulo, trecho)
            // Sorting within the line keeps mixed formats in reading order, since each scanner
            // returns its own matches as a separate block.
            achadas.sortedBy { it.first }.forEach { (p, c) -> saida += inicio + p to c }
        }
        return saida
    }

    /**
     * SIRGAS 2000 and WGS 84 get no warning; only a missing datum or the two older datums do.
     */
    private fun avisosDatum(datum: String?): List<String> = when (datum) {
        null -> listOf("O documento não cita o datum: lido como SIRGAS 2000.")
        "SAD 69", "Córrego Alegre" -> listOf("Datum $datum citado: lido como SIRGAS 2000, o que desloca o ponto em dezenas de metros.")
        else -> emptyList()
    }

    private fun utmDaLinha(linha: String, pagina: Int, fusoCitado: Int?, datum: String?, rotulo: String?, trecho: String): List<Pair<Int, Coordenada>> {
        // Each number token is parsed once, and consecutive tokens are then tested as
        // easting/northing pairs in either order.
        val nums = RE_NUM.findAll(linha).mapNotNull { m -> numeroMetrico(m.value)?.let { m to it } }.toList()
        val saida = mutableListOf<Pair<Int, Coordenada>>()
        var i = 0
        while (i < nums.size - 1) {
            val (ma, a) = nums[i]
            val (_, b) = nums[i + 1]
            val par = when {
                // For example, "E 612.345,67 N 7.812.345,12" gives a = 612345.67 in the easting
                // range and b in the northing range, so the pair is (a, b).
                a in 100_000.0..900_000.0 && b in 6_000_000.0..10_000_000.0 -> a to b
                b in 100_000.0..900_000.0 && a in 6_000_000.0..10_000_000.0 -> b to a
                else -> null
            }
            // A miss advances by one so that the second number can pair with the next one; a hit
            // consumes both numbers.
            if (par == null) { i++; continue }
            val (e, n) = par
            // The candidates are the cited zone, then any of 23, 24 or 22 that puts the point
            // inside the MG box, then 23 as a fallback. For example, with no zone cited and a
            // point that fits only in 24, the list is [24, 23]; if no zone fits it is [23], and a
            // warning is added.
            val fusos = (listOfNotNull(fusoCitado) + listOf(23, 24, 22).filter { z ->
                Utm.inverter(e, n, z, true).let { emMg(it.first, it.second) }
            } + listOf(23)).distinct()
            val fuso = fusos.first()
            val (lat, lon) = Utm.inverter(e, n, fuso, true)
            val avisos = avisosDatum(datum) +
                (if (fusoCitado == null) listOf("O documento não cita o fuso: usado o fuso $fuso.") else emptyList()) +
                (if (emMg(lat, lon)) emptyList() else listOf("$AVISO_FORA no fuso $fuso: confira o fuso e o datum."))
            // The offset is that of the first number of the pair, so the coordinate sorts where it
            // starts in the line.
            saida += ma.range.first to Coordenada(lat, lon, e, n, "UTM fuso $fuso", rotulo, pagina, trecho, avisos, fusos)
            i += 2
        }
        return saida
    }

    private fun gmsDaLinha(linha: String, pagina: Int, rotulo: String?, trecho: String): List<Pair<Int, Coordenada>> {
        // Only the 20 characters before the angle are checked for "azimute", "rumo" or "az", so a
        // bearing label earlier in a long line does not filter the angle.
        val angulos = RE_GMS.findAll(linha).filter { m ->
            // Rumos e azimutes de memorial não são coordenadas.
            !Regex("""(?i)(azimute|rumo|az\.?)\s*[:=]?\s*$""").containsMatchIn(linha.substring(0, m.range.first).takeLast(20))
        }.toList()
        val saida = mutableListOf<Pair<Int, Coordenada>>()
        var i = 0
        while (i < angulos.size - 1) {
            val a = angulos[i]; val b = angulos[i + 1]
            val va = graus(a); val vb = graus(b)
            // The first angle is taken as longitude only when its letter is a west or east letter;
            // with no letter, latitude is assumed to come first.
            val latPrimeiro = a.groupValues[5].uppercase() != "W" && a.groupValues[5].uppercase() !in setOf("O", "L", "E")
            val (mLat, mLon) = if (latPrimeiro) a to b else b to a
            val lat = if (latPrimeiro) va else vb
            val lon = if (latPrimeiro) vb else va
            // A rejected pair shifts by one angle. Rejection covers minutes or seconds of 60 or
            // more (`graus` returns null), latitude above 34 and longitude outside 28 to 74.
            if (lat == null || lon == null || lat > 34 || lon !in 28.0..74.0) { i++; continue }
            // Latitude is positive only for an explicit N; S, a minus sign or no letter all read
            // as south.
            val sinalLat = if (mLat.groupValues[5].uppercase() == "N") 1 else -1
            // The warning appears only when the latitude angle has neither a letter nor a minus
            // sign.
            val avisos = if (mLat.groupValues[5].isEmpty() && mLat.groupValues[1].isEmpty())
                listOf("Hemisfério não escrito: lido como Sul e Oeste.") else emptyList()
            saida += a.range.first to Coordenada(sinalLat * lat, -lon, null, null, "GMS", rotulo, pagina, trecho,
                avisos + (if (emMg(sinalLat * lat, -lon)) emptyList() else listOf("$AVISO_FORA: confira a coordenada.")), emptyList())
            i += 2
        }
        return saida
    }

    /**
     * The magnitude is computed without the sign; for example 19°55'30" gives 19 + 55/60 + 30/3600
     * = 19.925.
     */
    private fun graus(m: MatchResult): Double? {
        val g = m.groupValues[2].toDouble()
        val mi = m.groupValues[3].toDouble()
        val s = m.groupValues[4].replace(',', '.').toDouble()
        if (mi >= 60 || s >= 60) return null
        return g + mi / 60 + s / 3600
    }

    private fun decimaisDaLinha(linha: String, pagina: Int, rotulo: String?, trecho: String): List<Pair<Int, Coordenada>> =
        RE_DECIMAL.findAll(linha).mapNotNull { m ->
            val g = m.groupValues
            // Group 1 is set only by the first regex branch, which is how the two branches are
            // told apart.
            val (ta, tb) = if (g[1].isNotEmpty()) g[1] to g[2] else g[3] to g[4]
            val a = ta.replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            val b = tb.replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            // Sem sinal, só com "lat"/"long" na linha.
            val negativos = a < 0 && b < 0
            // An unsigned pair is accepted only when "lat" appears somewhere in the line.
            if (!negativos && !Regex("""(?i)\blat""").containsMatchIn(linha)) return@mapNotNull null
            // Both values are forced negative whatever sign is written. For example, "-18,5000;
            // -44,2500" gives lat -18.5 and lon -44.25.
            val lat = -kotlin.math.abs(a); val lon = -kotlin.math.abs(b)
            if (-lat > 34 || -lon !in 28.0..74.0) return@mapNotNull null
            m.range.first to Coordenada(lat, lon, null, null, "Graus decimais", rotulo, pagina, trecho,
                if (emMg(lat, lon)) emptyList() else listOf("$AVISO_FORA: confira a coordenada."), emptyList())
        }.toList()

    // ---------- sequências ----------

    /** Coordenadas seguidas (até ~300 caracteres entre uma e outra) viram sequência com 3 ou mais. */
    private fun sequenciasDaPagina(cs: List<Pair<Int, Coordenada>>, pagina: Int): List<Sequencia> {
        // A coordinate joins the last group when it lies within 300 characters of the previous one
        // and has the same `formato`. Because the UTM `formato` includes the zone, different zones
        // split into separate groups.
        val grupos = mutableListOf<MutableList<Pair<Int, Coordenada>>>()
        for (c in cs) {
            val g = grupos.lastOrNull()
            if (g != null && c.first - g.last().first <= 300 && c.second.formato == g.last().second.formato) g += c
            else grupos += mutableListOf(c)
        }
        // `k` counts only the groups that are kept, so the second sequence on a page is named
        // "(2)".
        return grupos.filter { it.size >= 3 }.mapIndexed { k, g ->
            val v = g.map { it.second }
            val primeiro = v.first(); val ultimo = v.last()
            // Closure needs at least 4 readings, with a first and last that share a label or
            // coincide within 1e-6 degrees. For example, V1, V2, V3, V4, V1 yields 4 vertices and
            // `fechado` = true.
            val fecha = v.size >= 4 && ((primeiro.rotulo != null && primeiro.rotulo == ultimo.rotulo) ||
                (kotlin.math.abs(primeiro.lat - ultimo.lat) < 1e-6 && kotlin.math.abs(primeiro.lon - ultimo.lon) < 1e-6))
            Sequencia(
                nome = (if (fecha) "Poligonal" else "Vértices") + " da p. $pagina" + (if (k > 0) " (${k + 1})" else ""),
                pagina = pagina,
                vertices = if (fecha) v.dropLast(1) else v,
                fechado = fecha,
                fusosPossiveis = primeiro.fusosPossiveis,
            )
        }
    }

    /** Memorial por rumos/azimutes a partir de um ponto UTM da página. */
    private fun memorial(texto: String, pagina: Int, cs: List<Coordenada>): Sequencia? {
        // The first UTM coordinate on the page is the starting point, so `easting!!` and
        // `northing!!` below cannot be null.
        val partida = cs.firstOrNull { it.easting != null } ?: return null
        val lados = MemorialRumo.lados(texto)
        if (lados.size < 3) return null
        val p = MemorialRumo.percorrer(partida.easting!!, partida.northing!!, lados)
        // The starting point's applied zone is used to convert every walked vertex.
        val fuso = partida.fusosPossiveis.first()
        val vertices = p.vertices.mapIndexed { i, (e, n) ->
            val (lat, lon) = Utm.inverter(e, n, fuso, true)
            // Vertices are copies of the start, so they inherit its page, line text, warnings and
            // zone list. The first keeps the start's label and the rest become V2, V3, and so on.
            partida.copy(lat = lat, lon = lon, easting = e, northing = n, rotulo = if (i == 0) partida.rotulo else "V${i + 1}")
        }
        // The memorial counts as closed when the closure error is at most the larger of 1 m and
        // perimeter/1000. For example, a 2500 m perimeter allows 2.5 m, and a 600 m perimeter
        // allows 1 m.
        return Sequencia(
            nome = "Memorial da p. $pagina",
            pagina = pagina,
            vertices = vertices,
            fechado = p.erroFechamentoM <= maxOf(1.0, p.perimetroM / 1000),
            fusosPossiveis = partida.fusosPossiveis,
            nota = MemorialRumo.resumoFechamento(p),
        )
    }

    // ---------- fatos, datas, tipo ----------

    private val RE_FATOS = listOf(
        "Área" to Regex("""(?i)\b(\d[\d.,]*)\s*(ha|hectares?|m²|m2)(?![\w/³])"""),
        "Vazão" to Regex("""(?i)\b(\d[\d.,]*)\s*(l/s|litros por segundo|m³/h|m3/h|m³/s|m3/s|m³/dia|m3/dia)"""),
        "Volume" to Regex("""(?i)\b(\d[\d.,]*)\s*(m³|m3)(?![\w/])"""),
        "Indivíduos" to Regex("""(?i)\b(\d[\d.]*)\s*(indiv[íi]duos|árvores)"""),
    )

    /**
     * Trailing sentence punctuation is trimmed off the number, so "área de 12,5 ha." gives "12,5
     * ha". A "finalidade:" line adds up to 80 characters of the text that follows it.
     */
    private fun fatosDaPagina(texto: String, pagina: Int): List<Fato> = texto.split('\n').flatMap { linha ->
        RE_FATOS.flatMap { (tipo, re) ->
            re.findAll(linha).mapNotNull { m ->
                val n = m.groupValues[1].trimEnd('.', ',')
                // Numbers that cannot be parsed, and zero values, are dropped.
                if (numeroMetrico(n) == null || numeroMetrico(n) == 0.0) return@mapNotNull null
                Fato(tipo, "$n ${m.groupValues[2]}", pagina, linha.trim().take(240))
            }.toList()
        } + (Regex("""(?i)\bfinalidade\s*:\s*(.{3,80})""").find(linha)?.let {
            listOf(Fato("Finalidade", it.groupValues[1].trim(), pagina, linha.trim().take(240)))
        } ?: emptyList())
    }

    private val MESES = listOf("janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho",
        "agosto", "setembro", "outubro", "novembro", "dezembro")
    /**
     * Groups 1 to 3 are day/month/year in the numeric form, and groups 4 to 6 are day, month name
     * and year in the written form.
     */
    private val RE_DATA = Regex("""\b(\d{1,2})/(\d{1,2})/(\d{4})\b|\b(\d{1,2})º?\s+de\s+(${MESES.joinToString("|")})\s+de\s+(\d{4})\b""", RegexOption.IGNORE_CASE)

    /**
     * `runCatching` turns impossible dates such as 31/02 into null, so they are skipped rather
     * than thrown.
     */
    private fun dataDe(m: MatchResult): LocalDate? = runCatching {
        val g = m.groupValues
        // The numeric form is read day first, dd/MM/yyyy, and the month name's index plus one
        // gives the month number.
        if (g[1].isNotEmpty()) LocalDate.of(g[3].toInt(), g[2].toInt(), g[1].toInt())
        else LocalDate.of(g[6].toInt(), MESES.indexOf(g[5].lowercase(LOCALE)) + 1, g[4].toInt())
    }.getOrNull()

    private fun datasDaPagina(texto: String, pagina: Int): List<DataLida> = texto.split('\n').flatMap { linha ->
        RE_DATA.findAll(linha).mapNotNull { m -> dataDe(m)?.let { DataLida(it, pagina, linha.trim().take(240)) } }.toList()
    }

    private fun tipoDe(texto: String): TipoDocumento {
        val t = texto.lowercase(LOCALE)
        // The first match wins, so a text that cites both "auto de infração" and "licença
        // ambiental" is classed as AUTO_INFRACAO.
        return when {
            "auto de infração" in t -> TipoDocumento.AUTO_INFRACAO
            "boletim de ocorrência" in t -> TipoDocumento.BOLETIM
            "parecer único" in t || "parecer unico" in t -> TipoDocumento.PARECER
            "certificado de licen" in t || "licença de operação" in t || "licença ambiental" in t -> TipoDocumento.LICENCA
            "outorga" in t || "uso insignificante" in t -> TipoDocumento.OUTORGA
            "memorial descritivo" in t -> TipoDocumento.MEMORIAL
            "laudo" in t || "relatório técnico" in t -> TipoDocumento.LAUDO
            else -> TipoDocumento.OUTRO
        }
    }

    // ---------- códigos e condicionantes ----------

    private val RE_CODIGO = Regex("""\b([A-Ga-g])\s*-\s*(\d{2})\s*-\s*(\d{2})\s*-\s*(\d)\b""")

    /**
     * Only these words are known; any other spelled-out count makes `vencimento` return null.
     */
    private val EXTENSO = mapOf(
        "um" to 1L, "uma" to 1L, "dois" to 2L, "duas" to 2L, "três" to 3L, "quatro" to 4L, "cinco" to 5L,
        "seis" to 6L, "sete" to 7L, "oito" to 8L, "nove" to 9L, "dez" to 10L, "doze" to 12L, "quinze" to 15L,
        "vinte" to 20L, "trinta" to 30L, "quarenta e cinco" to 45L, "sessenta" to 60L, "noventa" to 90L,
        "cento e vinte" to 120L, "cento e oitenta" to 180L, "trezentos e sessenta e cinco" to 365L,
    )
    /**
     * Longer names are tried first so that a prefix key such as "um" never wins over "uma". A
     * short parenthetical, as in "90 (noventa) dias", may sit between the count and the unit.
     */
    private val RE_PRAZO = Regex("""\b(\d{1,4}|${EXTENSO.keys.sortedByDescending { it.length }.joinToString("|")})\s*(?:\([^)]{1,30}\)\s*)?(dias?|m[eê]s(?:es)?|anos?)\b""")
    private val RE_PRAZO_LIVRE = Regex("""(?i)durante (?:toda )?a vig[êe]ncia[^.;|\n]*|anualmente|semestralmente|trimestralmente|mensalmente""")
    /**
     * An item is one or two digits at the start of the line, an optional separator, whitespace and
     * then text.
     */
    private val RE_ITEM = Regex("""^\s*(\d{1,2})\s*[.)\-–|:]?\s+(\S.*)$""")

    /** Itens numerados depois da palavra "condicionante(s)" na página, cada um com o seu prazo. */
    private fun condicionantesDaPagina(texto: String, pagina: Int): List<CondicionanteLida> {
        // Only text after the first "condicionante" is read, and the rest of that first line is
        // skipped by `drop(1)`.
        val ini = Regex("""(?i)condicionantes?""").find(texto)?.range?.first ?: return emptyList()
        val itens = mutableListOf<Pair<String, StringBuilder>>()
        for (linha in texto.substring(ini).split('\n').drop(1)) {
            val m = RE_ITEM.find(linha)
            // A non-item line is appended to the current item; lines before the first item are
            // lost.
            if (m != null && RE_CODIGO.find(linha)?.range?.first != m.range.first) itens += m.groupValues[1] to StringBuilder(m.groupValues[2])
            else if (linha.isNotBlank()) itens.lastOrNull()?.second?.append(' ')?.append(linha.trim())
        }
        return itens.mapNotNull { (numero, sb) ->
            val textoItem = sb.toString().replace(Regex("""\s+"""), " ").trim()
            // Items under 10 characters are discarded.
            if (textoItem.length < 10) return@mapNotNull null
            val minusc = textoItem.lowercase(LOCALE)
            val data = RE_DATA.findAll(textoItem).lastOrNull()
            // The counted term is found in the lowercased text, and its range is then cut from
            // `textoItem`, which relies on lowercasing keeping the length the same.
            val prazo = RE_PRAZO.findAll(minusc).lastOrNull()
            val livre = RE_PRAZO_LIVRE.find(textoItem)
            // The priority is a counted term, then a written date, then a phrase such as
            // "anualmente", each taking the last occurrence except the phrase.
            val prazoTexto = when {
                prazo != null -> textoItem.substring(prazo.range.first, prazo.range.last + 1)
                data != null -> data.value
                livre != null -> livre.value.trim()
                else -> null
            }
            // The description is the text before the chosen term, with a trailing "prazo:" and
            // separators removed; if fewer than 10 characters remain, the whole item is used.
            val descricao = (prazo ?: data ?: livre)?.let { p ->
                textoItem.substring(0, p.range.first).replace(Regex("""(?i)\s*prazo\s*:?\s*$"""), "").trimEnd(' ', '|', '-', '–', ':', '.', ',')
            }?.takeIf { it.length >= 10 } ?: textoItem
            // The date is kept only when there is no counted term; counted terms are turned into
            // dates by `vencimento`, which needs a base date from the caller.
            CondicionanteLida(numero, pagina, descricao, prazoTexto, if (prazo == null) data?.let { dataDe(it) } else null)
        }
    }
}
