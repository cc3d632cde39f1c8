/*
 * Turns delimited spreadsheet text into geographic points. The separator is taken from the first
 * non-blank line, and campos splits every line with it. ler then decides whether that first line
 * is a header: if so, column roles come from header aliases, otherwise they are guessed from the
 * first data row. Each row tries decimal degrees first, then UTM, then a whole coordinate written
 * in one cell. A UTM zone inferred from the user's location is deduced once and reused for every
 * later row. Recusado aborts the whole read.
 */
package br.com.ixvilix.pericia.abrir

import br.com.ixvilix.pericia.geo.Utm
import java.text.Normalizer
import kotlin.math.abs

/**
 * Lê coordenadas de uma planilha (CSV/TXT) e as vira pontos. Reconhece cabeçalho por
 * apelido, cai para deduzir as colunas pelos valores, e aceita grau decimal (lat/lon ou a
 * coordenada inteira numa só coluna) e UTM (E/N com fuso, ou o fuso deduzido pela localização).
 */
object CsvCoordenadas {

    data class Ponto(val nome: String?, val lat: Double, val lon: Double)

    /**
     * ehPoligono is true only with at least three points and either a column starting with
     * "vertice" or a closed ring; avisos holds user-facing notes.
     */
    data class Lido(
        val pontos: List<Ponto>,
        val ehPoligono: Boolean,
        val avisos: List<String>,
    )

    class Recusado(motivo: String) : Exception(motivo)

    /** Teto de linhas lidas; as demais são descartadas com aviso. */
    const val MAX_LINHAS = 5000

    fun ler(texto: String, perto: Pair<Double, Double>?): Lido {
        // Blank lines are dropped before counting, so the line limit and header detection work on
        // non-blank lines only.
        val linhas = texto.removePrefix("\uFEFF").lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (linhas.isEmpty()) throw Recusado("A planilha está vazia.")
        // MAX_LINHAS + 1 leaves room for a header row plus MAX_LINHAS data rows.
        val tabela = linhas.take(MAX_LINHAS + 1).map { campos(it, separador(linhas.first())) }
        val primeira = tabela.first()
        val primeiraN = primeira.map(::normalizar)
        // A row is a header if any cell matches an alias, or if no cell looks like a number, a
        // text coordinate or a degree mark. For "Ponto 1;-23,5;-46,6", "ponto_1" is not an alias
        // and two cells are numeric, so the row counts as data.
        val temCabecalho = primeiraN.any { it in CABECALHOS }
            || primeira.none { numero(it) != null || CoordenadaNoTexto.interpretar(it) != null || temGrau(it) }
        val dados = if (temCabecalho) tabela.drop(1) else tabela
        val col = if (temCabecalho) colunasDoCabecalho(primeiraN) else colunasPelosValores(dados.firstOrNull().orEmpty())

        val avisos = mutableListOf<String>()
        if (linhas.size > MAX_LINHAS + 1) avisos += "A planilha tem mais de $MAX_LINHAS linhas: vieram só as primeiras $MAX_LINHAS."
        // Shared by every call of utm below. The first row with no written zone fills it, later
        // rows reuse it, and a non-null value at the end triggers the zone warning.
        var fusoDeduzido: Pair<Int, Boolean>? = null

        fun utm(c: List<String>): Pair<Double, Double>? {
            // E outside 100 000–900 000 or N outside 0–10 000 000 rejects the row instead of
            // converting it.
            val e = c.getOrNull(col.e)?.let(::numero)?.takeIf { it in 100_000.0..900_000.0 } ?: return null
            val n = c.getOrNull(col.n)?.let(::numero)?.takeIf { it in 0.0..10_000_000.0 } ?: return null
            // A zone written in the row wins, then the cached one. deduzirFuso throws Recusado
            // when no location is given, which ends the whole read, not just this row.
            val zs = (c.getOrNull(col.fuso)?.let { fusoEscrito(it, n) }
                ?: fusoDeduzido
                ?: deduzirFuso(perto, n).also { fusoDeduzido = it })
            return Utm.inverter(e, n, zs.first, zs.second)
        }

        val pontos = dados.mapNotNull { c ->
            val nome = c.getOrNull(col.nome)?.trim()?.takeIf { it.isNotEmpty() }
            // UTM is tried only when both E and N columns exist. The free-text search over every
            // cell runs only when neither a latitude nor an E column was found. With an x/y
            // header, y is read first as latitude, and UTM is used only if that fails.
            val coord = grau(c.getOrNull(col.lat), c.getOrNull(col.lon))
                ?: (if (col.e >= 0 && col.n >= 0) utm(c) else null)
                ?: if (col.lat < 0 && col.e < 0) {
                    // Sem coluna de grau nem de UTM: tenta coordenada inteira numa coluna.
                    c.firstNotNullOfOrNull { cel -> CoordenadaNoTexto.interpretar(cel)?.let { Pair(it.lat, it.lon) } }
                } else null
            // Rows where every attempt fails are dropped without a warning.
            coord?.let { Ponto(nome, it.first, it.second) }
        }
        if (pontos.isEmpty()) {
            throw Recusado(
                "Não achei coordenadas na planilha. Use colunas de latitude e longitude " +
                    "(grau decimal) ou E e N (UTM, com o fuso)."
            )
        }
        fusoDeduzido?.let { (z, sul) ->
            val sufixo = if (sul) "S" else "N"
            avisos += "A planilha está em UTM sem o fuso: usei o fuso $z$sufixo, o de onde você está. Confira no mapa."
        }
        // A ring counts as closed when the last point repeats the first within 1e-5 degrees. At
        // least four points are required, so a triangle plus its closing point qualifies.
        val fechado = pontos.size >= 4 && abs(pontos.first().lat - pontos.last().lat) < 1e-5 &&
            abs(pontos.first().lon - pontos.last().lon) < 1e-5
        return Lido(pontos, ehPoligono = pontos.size >= 3 && (col.vertice || fechado), avisos)
    }

    // Grau: dois números dentro da faixa, ou as duas células lidas juntas como coordenada em texto.
    private fun grau(latC: String?, lonC: String?): Pair<Double, Double>? {
        // Numbers outside the global ranges return null without falling back to text parsing.
        if (latC == null || lonC == null) return null
        val lat = numero(latC)
        val lon = numero(lonC)
        if (lat != null && lon != null) {
            return if (lat in -90.0..90.0 && lon in -180.0..180.0) Pair(lat, lon) else null
        }
        // Reached when either cell is not a plain number, for example degree-minute text split
        // over two cells.
        return CoordenadaNoTexto.interpretar("$latC $lonC")?.let { Pair(it.lat, it.lon) }
    }

    // --- colunas ---

    private class Colunas(
        val lat: Int = -1, val lon: Int = -1, val e: Int = -1, val n: Int = -1,
        val fuso: Int = -1, val nome: Int = -1, val vertice: Boolean = false,
    )

    /**
     * The sets are compared against names already passed through normalizar.
     */
    private val LAT = setOf("lat", "latitude", "lat_dd", "latitude_dd", "latitude_graus", "lat_graus", "latdec", "y_lat")
    private val LON = setOf("lon", "long", "lng", "longitude", "lon_dd", "longitude_dd", "longitude_graus", "lon_graus", "londec", "x_lon")
    private val E = setOf("e", "utm_e", "este", "east", "easting", "coord_e", "coordenada_e", "e_utm", "utm_x", "x_utm", "leste")
    private val N = setOf("n", "utm_n", "norte", "north", "northing", "coord_n", "coordenada_n", "n_utm", "utm_y", "y_utm")
    private val FUSO = setOf("fuso", "zona", "zone", "fuso_utm", "zona_utm", "utm_zone", "zone_utm")
    private val NOME = setOf("nome", "name", "ponto", "vertice", "vertices", "id", "rotulo", "descricao", "codigo", "identificacao", "label")
    /**
     * Bare "x" and "y" only make a row count as a header; colunasDoCabecalho gives them roles only
     * when no other coordinate alias is present.
     */
    private val CABECALHOS = LAT + LON + E + N + FUSO + NOME + setOf("x", "y")

    /**
     * The first matching column wins; -1 means absent.
     */
    private fun indiceNoCabecalho(cab: List<String>, nomes: Set<String>) = cab.indexOfFirst { it in nomes }

    private fun colunasDoCabecalho(cab: List<String>): Colunas {
        val lat = indiceNoCabecalho(cab, LAT)
        val lon = indiceNoCabecalho(cab, LON)
        val e = indiceNoCabecalho(cab, E)
        val n = indiceNoCabecalho(cab, N)
        // Sem colunas de grau nem de UTM: um par alternativo de cabeçalhos serve às duas leituras.
        if (lat < 0 && lon < 0 && e < 0 && n < 0) {
            val ix = cab.indexOf("x")
            val iy = cab.indexOf("y")
            if (ix >= 0 && iy >= 0) {
                // The same x/y indices serve both readings, so each row can be read as degrees or
                // as UTM depending on its values.
                return Colunas(lat = iy, lon = ix, e = ix, n = iy,
                    fuso = indiceNoCabecalho(cab, FUSO), nome = indiceNoCabecalho(cab, NOME))
            }
        }
        return Colunas(
            lat = lat,
            lon = lon,
            e = e,
            n = n,
            fuso = indiceNoCabecalho(cab, FUSO),
            nome = indiceNoCabecalho(cab, NOME),
            vertice = cab.any { it.startsWith("vertice") },
        )
    }

    /** Sem cabeçalho: deduz pelos valores (grau ganha de E/N).
     *  "nome" é a primeira célula não vazia que não é número nem coordenada inteira. */
    private fun colunasPelosValores(linha: List<String>): Colunas {
        val nome = linha.indices.firstOrNull {
            linha[it].isNotBlank() && numero(linha[it]) == null && CoordenadaNoTexto.interpretar(linha[it]) == null
        } ?: -1
        val numericas = linha.indices.filter { numero(linha[it]) != null }
        // With fewer than two numeric cells, only the name is set, which leads ler to search each
        // cell for a full text coordinate.
        if (numericas.size < 2) return Colunas(nome = nome)
        val a = numericas[0]
        val b = numericas[1]
        val va = numero(linha[a])!!
        val vb = numero(linha[b])!!
        return when {
            // Only the first two numeric cells count. Lat-lon order is checked before lon-lat, so
            // (-30, -30), valid both ways, becomes lat = a. For -23.5, -46.6 the first cell is
            // latitude.
            latitudeValida(va) && longitudeValida(vb) -> Colunas(lat = a, lon = b, nome = nome)
            longitudeValida(va) && latitudeValida(vb) -> Colunas(lat = b, lon = a, nome = nome)
            // For example, 333000 then 7400000 gives e = a, n = b. E values of at least 100 000
            // cannot overlap the degree ranges.
            va in 100_000.0..900_000.0 && vb in 0.0..10_000_000.0 -> Colunas(e = a, n = b, nome = nome)
            vb in 100_000.0..900_000.0 && va in 0.0..10_000_000.0 -> Colunas(e = b, n = a, nome = nome)
            else -> Colunas(nome = nome)
        }
    }

    /**
     * These narrow ranges only steer column guessing; grau still accepts any valid global value.
     */
    private fun latitudeValida(v: Double) = v in -35.0..7.0
    private fun longitudeValida(v: Double) = v in -75.0..-28.0

    // UTM

    private fun fusoEscrito(c: String, norte: Double): Pair<Int, Boolean>? {
        // Takes the first run of one or two digits with an optional following letter. For example,
        // "23S" gives zone 23 in the south.
        val m = Regex("(\\d{1,2})\\s*([A-Za-z]?)").find(c) ?: return null
        val z = m.groupValues[1].toInt().takeIf { it in 1..60 } ?: return null
        val f = m.groupValues[2].uppercase()
        // Letra de faixa antes de N indica hemisfério sul; sem letra, decide pelo norte.
        val sul = when {
            f == "S" -> true
            f == "N" -> false
            f.isNotEmpty() -> f[0] < 'N'
            else -> norte >= 1_000_000.0
        }
        return Pair(z, sul)
    }

    /** Sem fuso na planilha: usa o da localização e, sem ela, recusa explicando como
     *  informar o fuso. */
    internal fun deduzirFuso(perto: Pair<Double, Double>?, norte: Double): Pair<Int, Boolean> =
        Pair(perto?.let { Utm.zonaDe(it.second) } ?: throw Recusado(
            "A planilha está em UTM e não diz o fuso. Acrescente uma coluna \"fuso\" " +
                "(ex.: 23S) ou ligue a localização para o app usar o fuso de onde você está."
        ), norte >= 1_000_000.0)

    // Tokenizador e números (decimal BR, aspas).

    private fun separador(primeira: String): Char = when {
        // Semicolon is preferred over tab, and tab over comma, so a comma-decimal sheet split by
        // semicolons still works.
        primeira.contains(';') -> ';'
        primeira.contains('\t') -> '\t'
        else -> ','
    }

    /**
     * A doubled quote inside quotes becomes one literal quote, and quote characters are otherwise
     * dropped. Fields are trimmed, and a trailing separator yields an empty last field.
     * `"a;b";"x""y"` gives [a;b, x"y].
     */
    internal fun campos(linha: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val atual = StringBuilder()
        var aspas = false
        var i = 0
        while (i < linha.length) {
            val c = linha[i]
            when {
                aspas && c == '"' && linha.getOrNull(i + 1) == '"' -> { atual.append('"'); i++ }
                c == '"' -> aspas = !aspas
                c == sep && !aspas -> { out += atual.toString().trim(); atual.clear() }
                else -> atual.append(c)
            }
            i++
        }
        out += atual.toString().trim()
        return out
    }

    /**
     * When a comma is present, dots are treated as thousands separators: "7.400.000,5" gives
     * 7400000.5. Without a comma, "1.234" stays 1.234.
     */
    internal fun numero(c: String): Double? {
        var t = c.trim().replace(" ", "")
        if (t.isEmpty()) return null
        if (t.contains(',')) t = t.replace(".", "").replace(',', '.')
        return t.toDoubleOrNull()
    }

    /**
     * Matches the degree sign and the masculine ordinal sign.
     */
    private fun temGrau(c: String) = c.contains('\u00B0') || c.contains('\u00BA')

    /**
     * Lowercases the text, strips accents, turns runs of spaces, hyphens, dots or slashes into
     * underscores, then drops anything else. For example, "Latitude (DD)" becomes "latitude_dd"
     * and "Vértice" becomes "vertice".
     */
    private fun normalizar(c: String): String {
        val limpo = Normalizer.normalize(c.trim().lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        return limpo.replace(Regex("[\\s\\-./]+"), "_").replace(Regex("[^a-z0-9_]"), "").trim('_')
    }
}
