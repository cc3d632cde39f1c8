package br.com.ixvilix.pericia.documento

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

object MemorialRumo {

    /** Ângulo em graus, com minutos e segundos opcionais: 67°21'02" ou 8°52'9,78". */
    private const val ANGULO = """(\d{1,3}(?:[.,]\d+)?)\s*°\s*(?:(\d{1,2})\s*'\s*(?:(\d{1,2}(?:[.,]\d+)?)\s*"?)?)?"""

    private val RE_AZIMUTE =
        Regex("(?i)\\b(?:azimute|az\\.?)(?:\\s+(?:plano|de\\s+quadr[íi]cula|verdadeiro|magn[ée]tico))?(?:\\s+de)?\\s*[:=]?\\s*$ANGULO")

    private val RE_RUMO =
        Regex("(?i)\\brumo(?:\\s+de)?\\s*[:=]?\\s*([NS][EWOL]?)?\\s*$ANGULO\\s*([NS]?[EWOL])?(?![a-zà-ú])")

    private val RE_DISTANCIA =
        Regex("(?i)(\\d{1,3}(?:\\.\\d{3})+(?:,\\d{1,3})?|\\d+(?:[.,]\\d{1,3})?)\\s*(?:m\\b|metros\\b)")

    // Linha de cabeçalho de tabela com colunas Azimute e Distância, em qualquer
    // ordem. Aceita a grafia sem acento.
    private val RE_CABECALHO_TABELA by lazy {
        Regex("(?i)\\bazimute\\b.*\\bdist[âa]ncia\\b|\\bdist[âa]ncia\\b.*\\bazimute\\b")
    }
    // Na tabela o azimute sai em graus, minutos e segundos (8°45'12").
    private val RE_ANGULO_SOLTO by lazy { Regex(ANGULO) }
    private val RE_NUMERO by lazy {
        Regex("(\\d{1,3}(?:\\.\\d{3})+(?:,\\d{1,3})?|\\d+(?:[.,]\\d{1,3})?)(?!\\s*[°\\d'])")
    }

    private fun num(s: String) = s.replace(',', '.').toDouble()

    /**
     * Ângulo em graus decimais, a partir dos grupos i (graus), i + 1 (minutos) e
     * i + 2 (segundos). Minutos ou segundos a partir de 60 invalidam a leitura.
     */
    private fun graus(m: MatchResult, i: Int): Double? {
        val g = num(m.groupValues[i])
        val mi = m.groupValues[i + 1].takeIf { it.isNotBlank() }?.let { num(it) } ?: 0.0
        val s = m.groupValues[i + 2].takeIf { it.isNotBlank() }?.let { num(it) } ?: 0.0
        if (mi >= 60 || s >= 60) return null
        return g + mi / 60.0 + s / 3600.0
    }

    /** Rumo → azimute (referência: norte). "NE" mantém o rumo; "SW" vira 180° + rumo. */
    fun azimuteDeRumo(quadrante: String, rumoGraus: Double): Double? {
        // Portuguese quadrant letters O (oeste) and L (leste) become W and E, so "NO" and "SL" map
        // the same as "NW" and "SE".
        val q = quadrante.uppercase().replace('O', 'W').replace('L', 'E')
        // Rumo is read as an angle off north or south, so values above 90° are rejected; exactly
        // 90° still passes.
        if (rumoGraus > 90) return null
        return when (q) {
            "NE" -> rumoGraus
            "NW" -> (360 - rumoGraus) % 360
            "SE" -> 180 - rumoGraus
            "SW" -> 180 + rumoGraus
            else -> null
        }
    }

    data class Lado(val azimuteGraus: Double, val distanciaM: Double, val deRumo: Boolean, val posicao: Int)

    /**
     * Os lados da poligonal. O texto corrido é tentado primeiro; com menos de três
     * lados nele, a tabela ganha só quando acha mais lados do que o texto corrido.
     */
    fun lados(texto: String): List<Lado> {
        val corrido = ladosDoTexto(texto)
        /**
         * Three or more sides from the running text win without reading tables.
         */
        if (corrido.size >= 3) return corrido
        val tabela = ladosDeTabela(texto)
        return if (tabela.size > corrido.size) tabela else corrido
    }

    /**
     * Os lados lidos de tabelas com colunas Azimute | Distância. Depois de uma
     * linha de cabeçalho, cada linha seguinte com um azimute e uma distância
     * válidos vira um lado.
     */
    fun ladosDeTabela(texto: String): List<Lado> {
        val out = mutableListOf<Lado>()
        var dentro = false
        var pos = 0
        for (linha in texto.split('\n')) {
            val inicio = pos
            // The +1 counts the '\n' removed by split, so inicio stays an offset into the whole
            // text.
            pos += linha.length + 1
            // Once a header is seen, every later line is tried as a row.
            if (RE_CABECALHO_TABELA.containsMatchIn(linha)) { dentro = true; continue }
            if (!dentro) continue
            // Fica com o último ângulo da linha que não vem depois de hífen nem é
            // seguido de letra de quadrante (que seria um rumo, não um azimute).
            val angulo = RE_ANGULO_SOLTO.findAll(linha).filter { m ->
                linha.substring(0, m.range.first).trimEnd().let { antes ->
                    !antes.endsWith("-")
                } && !Regex("^[NSEWOL](?![a-zà-ú])", RegexOption.IGNORE_CASE)
                    .containsMatchIn(linha.substring(m.range.last + 1).trimStart())
            }.lastOrNull() ?: continue
            val az = graus(angulo, 1) ?: continue
            if (az >= 360.0) continue
            // The distance is searched only after the chosen angle. RE_NUMERO skips numbers
            // followed by °, ' or a digit, so no part of an angle is taken.
            val dist = RE_NUMERO.find(linha.substring(angulo.range.last + 1))
                ?.let { ExtratorDocumento.numeroMetrico(it.groupValues[1]) } ?: continue
            // Only distances above 0 and up to 100 km are accepted.
            if (dist <= 0.0 || dist > 100_000.0) continue
            out += Lado(az, dist, deRumo = false, posicao = inicio + angulo.range.first)
        }
        return out
    }

    /** Os lados lidos do corrido do memorial, na ordem em que aparecem. */
    private fun ladosDoTexto(texto: String): List<Lado> {
        val angulos = mutableListOf<Triple<Int, Int, Pair<Double, Boolean>>>()
        for (m in RE_AZIMUTE.findAll(texto)) {
            val g = graus(m, 1) ?: continue
            if (g < 360.0) angulos += Triple(m.range.first, m.range.last + 1, g to false)
        }
        for (m in RE_RUMO.findAll(texto)) {
            val g = graus(m, 2) ?: continue
            // The quadrant may come before or after the angle. Only a concatenation that forms
            // exactly one two-letter quadrant is accepted; "NE 30° NE" gives "NENE" and is
            // dropped.
            val quadrante = (m.groupValues[1] + m.groupValues[5]).uppercase()
            val az = azimuteDeRumo(quadrante, g) ?: continue
            angulos += Triple(m.range.first, m.range.last + 1, az to true)
        }
        // Azimute and rumo matches are collected in two passes, so sorting by offset restores text
        // order.
        if (angulos.size > 1) angulos.sortBy { it.first }

        val out = mutableListOf<Lado>()
        angulos.forEachIndexed { i, (ini, posFim, par) ->
            val janelaFim = min(angulos.getOrNull(i + 1)?.first ?: texto.length, posFim + 160)

            // A primeira distância métrica depois do ângulo, antes do próximo
            // ângulo e em até 160 caracteres, é a do lado.
            val slice = texto.substring(posFim, janelaFim.coerceAtLeast(posFim))
            val dist = RE_DISTANCIA.find(slice)?.let { ExtratorDocumento.numeroMetrico(it.groupValues[1]) }
                ?: return@forEachIndexed
            if (dist <= 0.0 || dist > 100_000.0) return@forEachIndexed

            out += Lado(par.first, dist, par.second, ini)
        }
        return out
    }

    data class Poligonal(
        val vertices: List<Pair<Double, Double>>,
        val lados: List<Lado>,
        val perimetroM: Double,
        val erroFechamentoM: Double,
    ) {
        /** 10000 significa 1:10000. Null quando o erro de fechamento não passa de 1e-6 m. */
        val precisaoRelativa: Double? get() = if (erroFechamentoM > 1e-6) perimetroM / erroFechamentoM else null
    }

    fun percorrer(partidaE: Double, partidaN: Double, lados: List<Lado>): Poligonal {
        val pontos = mutableListOf(partidaE to partidaN)
        var e = partidaE; var n = partidaN
        for (l in lados) {
            val r = Math.toRadians(l.azimuteGraus)
            e += l.distanciaM * sin(r)
            n += l.distanciaM * cos(r)
            pontos += e to n
        }
        // Azimuths are clockwise from north: 90° and 100 m add 100 to E and 0 to N. The error is
        // the gap between the last point and the start.
        val erro = hypot(e - partidaE, n - partidaN)
        return Poligonal(
            vertices = pontos.dropLast(1),
            lados = lados,
            perimetroM = lados.sumOf { it.distanciaM },
            erroFechamentoM = erro,
        )
    }

    fun resumoFechamento(p: Poligonal): String {
        val br = NumberFormat.getNumberInstance(Locale("pt", "BR")).apply { maximumFractionDigits = 2; minimumFractionDigits = 2 }
        // toLong truncates the ratio, so 10000.9 prints as 1:10.000.
        val rel = p.precisaoRelativa?.let { " (1:${NumberFormat.getIntegerInstance(Locale("pt","BR")).format(it.toLong())})" } ?: " (fecha exato)"
        return "Fechamento: ${br.format(p.erroFechamentoM)} m em ${br.format(p.perimetroM)} m de perímetro$rel"
    }
}
