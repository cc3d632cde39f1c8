package br.com.ixvilix.pericia.laudo

import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.geo.Utm
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Croqui de localização dos pontos fotografados, orientado na quadrícula UTM
 * (Norte da quadrícula para CIMA).
 *
 * O Norte da quadrícula difere do Norte verdadeiro pela **convergência de
 * meridianos**. A partir do azimute VERDADEIRO (sensor + declinação magnética),
 * a convergência é calculada aqui e usada para exibir o azimute também em
 * relação ao **Norte da quadrícula**. Tudo derivado dos dados salvos.
 */
object Croqui {

    data class Registro(
        val numero: Int,
        val lat: Double,
        val lon: Double,
        /** Azimute VERDADEIRO, 0–360; null sem azimute ou declinação. */
        val azimuteVerdadeiro: Double?,
    )

    data class Ponto(
        val numero: Int,
        val x: Float,
        val y: Float,
        /** Azimute em relação ao NORTE DA QUADRÍCULA (verdadeiro − convergência). */
        val azimuteQuadricula: Double?,
    )

    data class Desenho(
        val zona: Int,
        val hemisferioSul: Boolean,
        val pontos: List<Ponto>,
        /** Vértices da trilha (x,y na mesma escala dos pontos), p/ polilinha. */
        val trilha: List<Pair<Float, Float>>,
        val metrosPorUnidade: Double,
        val barraM: Double,
        val barraUnidades: Float,
        /** Âncora geográfica: canto inferior-esquerdo e superior-direito do retângulo. */
        val cantoInferiorEsquerdo: Pair<Double, Double>,
        val cantoSuperiorDireito: Pair<Double, Double>,
    ) {
        val rotuloBarra: String get() = rotuloDistancia(barraM)
        val fuso: String get() = "$zona${if (hemisferioSul) "S" else "N"}"
    }

    /** Registros a partir das fotos: numeração a partir de 1, verdadeiro = normalizar(azimuteGraus + declinacaoGraus). */
    fun registrosDe(fotos: List<Foto>): List<Registro> = fotos.mapIndexed { i, f ->
        Registro(
            numero = i + 1,
            lat = f.lat,
            lon = f.lon,
            azimuteVerdadeiro = if (f.azimuteGraus != null && f.declinacaoGraus != null)
                normalizar((f.azimuteGraus + f.declinacaoGraus).toDouble()) else null,
        )
    }

    /** Extensão mínima (m) do retângulo — uma só foto não colapsa o croqui. */
    const val EXTENSAO_MINIMA_M = 60.0

    /** A trilha do croqui é rareada para no máximo esse número de vértices. */
    const val MAX_PONTOS_TRILHA = 600

    /** Reduz [lista] a ≤[maximo] amostras uniformes. */
    internal fun <T> rarear(lista: List<T>, maximo: Int): List<T> {
        // With maximo < 2, maximo - 1 would be zero or negative in the step below.
        if (lista.size <= maximo || maximo < 2) return lista
        // Example: 1201 items and maximo 600 give a step of 1200/599 ≈ 2.003. i = 599 rounds to
        // index 1200, so the first and last items are kept.
        val passo = (lista.size - 1).toDouble() / (maximo - 1)
        return List(maximo) { i -> lista[min(lista.size - 1, Math.round(i * passo).toInt())] }
    }

    /**
     * Monta o desenho no sistema PRÓPRIO da carta: eixo +N (norte da quadrícula)
     * para CIMA e +E para a DIREITA, escala uniforme (o retângulo ocupa no máximo
     * [largura]x[altura] com margem [margem]). [trilha] é a polilinha de pontos
     * (lat,lon) — coberta pelo MESMO retângulo que as fotos, p/ o caminho aparecer
     * conectado aos pontos. Retorna null sem pontos válidos ou sem área útil.
     */
    fun montar(
        registros: List<Registro>,
        trilha: List<Pair<Double, Double>>,
        largura: Float,
        altura: Float,
        margem: Float,
    ): Desenho? {
        // (0,0) is treated as having no position, so a point exactly at lat 0, lon 0 is dropped.
        val validos = registros.filter { it.lat != 0.0 || it.lon != 0.0 }
        if (validos.isEmpty() || largura <= 2 * margem || altura <= 2 * margem) return null

        // Fuso/origem pela primeira foto; os demais são projetados no mesmo fuso.
        val ref = Utm.projetar(validos.first().lat, validos.first().lon)
        val pts = validos.map { it to montarProj(ref, it.lat, it.lon) }
        val trechoValido = trilha.filter { !(it.first == 0.0 && it.second == 0.0) }
        // Rareia a trilha para no máximo MAX_PONTOS_TRILHA vértices.
        val trilhaPts = rarear(trechoValido, MAX_PONTOS_TRILHA).map { montarProj(ref, it.first, it.second) }

        // Retângulo cobrindo TODAS as fotos E a trilha (mesma escala/âncora).
        val todos = pts.map { it.second } + trilhaPts
        // Cannot be empty here because validos is not empty.
        var eMin = todos.minOf { it.easting }; var eMax = todos.maxOf { it.easting }
        var nMin = todos.minOf { it.northing }; var nMax = todos.maxOf { it.northing }
        // Extensão mínima: sem isso um único ponto colapsa a escala. Retângulo mínimo centrado.
        if (eMax - eMin < EXTENSAO_MINIMA_M) { val c = (eMin + eMax) / 2; eMin = c - EXTENSAO_MINIMA_M / 2; eMax = c + EXTENSAO_MINIMA_M / 2 }
        if (nMax - nMin < EXTENSAO_MINIMA_M) { val c = (nMin + nMax) / 2; nMin = c - EXTENSAO_MINIMA_M / 2; nMax = c + EXTENSAO_MINIMA_M / 2 }
        val uLarg = largura - 2 * margem
        val uAlt = altura - 2 * margem
        // Takes the larger of the two ratios so both extents fit with one uniform scale. Example:
        // 600 m east over 200 units gives 3, and 300 m north over 200 units gives 1.5, so the
        // scale is 3 m per unit and the north extent leaves spare room.
        val metrosPorUnidade = max((eMax - eMin) / uLarg, (nMax - nMin) / uAlt)
        // Centers the rectangle on the full width, margins included. e0 is the easting at x = 0.
        val e0 = (eMin + eMax) / 2 - (largura / 2.0) * metrosPorUnidade   // easting acompanhando o X
        // n1 is the northing at y = 0, the top edge. y grows downward, so a larger northing gives
        // a smaller y.
        val n1 = (nMin + nMax) / 2 + (altura / 2.0) * metrosPorUnidade   // northing DECRESCENTE c/ o Y

        // Numbers come from registrosDe, so they keep gaps where photos were dropped.
        val pontos = pts.map { (r, u) ->
            Ponto(
                numero = r.numero,
                x = montarX(e0, metrosPorUnidade, u.easting),
                y = montarY(n1, metrosPorUnidade, u.northing),
                azimuteQuadricula = r.azimuteVerdadeiro?.let {
                    // Convergence is taken against the reference zone's central meridian, even for
                    // a point in a neighbouring zone. The result is normalized to 0–360.
                    normalizar(it - convergencia(r.lat, r.lon, ref.zona))
                },
            )
        }

        // The scale bar takes up at most 30% of the drawing width.
        val barraM = barraRedonda(largura * 0.30 * metrosPorUnidade)
        return Desenho(
            zona = ref.zona,
            hemisferioSul = ref.hemisferioSul,
            pontos = pontos,
            trilha = trilhaPts.map { montarX(e0, metrosPorUnidade, it.easting) to montarY(n1, metrosPorUnidade, it.northing) },
            metrosPorUnidade = metrosPorUnidade,
            barraM = barraM,
            barraUnidades = (barraM / metrosPorUnidade).toFloat(),
            cantoInferiorEsquerdo = e0 to (n1 - altura * metrosPorUnidade),
            cantoSuperiorDireito = (e0 + largura * metrosPorUnidade) to n1,
        )
    }

    // Eixos fixos: x = (easting - E0)/m ; y = (N1 - northing)/m.
    private fun montarProj(ref: Utm.Coordenada, lat: Double, lon: Double): Utm.Coordenada =
        Utm.projetar(lat, lon, ref.zona, ref.hemisferioSul)

    private fun montarX(e0: Double, mpu: Double, e: Double): Float = ((e - e0) / mpu).toFloat()
    private fun montarY(n1: Double, mpu: Double, n: Double): Float = ((n1 - n) / mpu).toFloat()

    /**
     * Convergência de meridianos (graus) do ponto em relação ao meridiano central
     * da ZONA:  γ = atan( tan(Δλ) · sen(φ) ). Nula no próprio meridiano central.
     */
    fun convergencia(latGraus: Double, lonGraus: Double, zona: Int): Double {
        val dLon = Math.toRadians(lonGraus - Utm.meridianoCentral(zona))
        val phi = Math.toRadians(latGraus)
        return Math.toDegrees(atan(tan(dLon) * sin(phi)))
    }

    /** Maior "número redondo" (1·10ᵏ, 2·10ᵏ, 5·10ᵏ) que não excede [maxM]; 1 se [maxM] < 1. */
    fun barraRedonda(maxM: Double): Double {
        // Stops log10 from running on zero or negative values and keeps the bar at 1 m or more.
        if (maxM < 1.0) return 1.0
        val exp = floor(log10(maxM))
        val base = 10.0.pow(exp)
        // Since base ≤ maxM, 1·base always qualifies and first never throws. Example: maxM = 730
        // gives base 100 and returns 500.
        return listOf(5.0, 2.0, 1.0).map { it * base }.first { it <= maxM }
    }

    fun rotuloDistancia(m: Double): String =
        if (m >= 1000) "${formatar(m / 1000)} km" else "${formatar(m)} m"

    /**
     * Whole values print without decimals. Others use pt-BR format, so 1.5 km shows as "1,5 km".
     */
    private fun formatar(v: Double): String =
        if (v == floor(v)) v.toLong().toString()
        else NumberFormat.getNumberInstance(Locale("pt", "BR")).format(v)

    /**
     * Kotlin's % keeps the dividend's sign, so -30 % 360 is -30. Adding 360 and taking % again
     * gives 330.
     */
    private fun normalizar(g: Double): Double = ((g % 360.0) + 360.0) % 360.0
}
