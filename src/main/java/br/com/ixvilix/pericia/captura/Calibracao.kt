package br.com.ixvilix.pericia.captura

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Calibração por aparelho, guardada nas preferências locais.
 * A matemática fica fora do SharedPreferences, para ser testável; só as
 * leituras/gravações tocam o aparelho.
 */
object Calibracao {

    /**
     * All three calibrations share this one file. Each is stored under its own keys and removed
     * only through its own method.
     */
    private const val PREFS = "pericia_prefs"

    /** Limite, em graus, do viés de nível gravado (arfagem e rolagem). */
    const val VIES_NIVEL_MAXIMO_GRAUS = 5.0

    /** Faixa aceita para o fator de vibração gravado. */
    const val FATOR_VIBRACAO_MAX = 5.0
    const val FATOR_VIBRACAO_MIN = 0.2

    /** Ajuste máximo, em dB, aceito para o microfone. */
    const val AJUSTE_SOM_MAXIMO_DB = 30.0

    // ---------- matemática (pura) ----------

    fun somCalibrado(brutoDb: Double, ajusteDb: Double): Double = brutoDb + ajusteDb

    /** Ajuste que faz a média do app coincidir com o medidor de referência. */
    fun ajusteSomPorReferencia(mediaAppDb: Double, referenciaDb: Double): Double =
        referenciaDb - mediaAppDb

    /**
     * Readings below the tare clamp to 0 instead of going negative. Example: raw 1.5, tare 0.3,
     * factor 2.0 gives 2.4 m/s².
     */
    fun vibracaoCalibrada(brutoMs2: Double, tara: Double, fator: Double): Double =
        max(0.0, brutoMs2 - tara) * fator

    /** Fator que faz a média sem tara coincidir com a referência; null quando
     * a média é pequena demais ou a referência não é positiva. */
    fun fatorVibracaoPorReferencia(mediaSemTaraMs2: Double, referenciaMs2: Double): Double? =
        if (mediaSemTaraMs2 <= 0.01 || referenciaMs2 <= 0.0) null
        else referenciaMs2 / mediaSemTaraMs2

    /**
     * Viés a partir de duas leituras em posições invertidas: a média das duas
     * cancela a inclinação da superfície e preserva o viés.
     * Retorna (viesArfagem, viesRolagem), em graus.
     */
    fun viesPorReversao(
        arfagem1: Double, rolagem1: Double,
        arfagem2: Double, rolagem2: Double,
    ): Pair<Double, Double> = Pair((arfagem1 + arfagem2) / 2.0, (rolagem1 + rolagem2) / 2.0)

    /**
     * Inclinação do celular, em graus, com o viés descontado:
     * `acos(|cos arfagem · cos rolagem|)`.
     */
    fun inclinacaoCorrigida(
        arfagemGraus: Double, rolagemGraus: Double,
        viesArfagem: Double, viesRolagem: Double,
    ): Double {
        val ar = Math.toRadians(arfagemGraus - viesArfagem)
        val ro = Math.toRadians(rolagemGraus - viesRolagem)
        // abs folds a face-down phone onto face-up: pitch 180° gives cos = −1, abs 1, so 0°.
        // coerceIn keeps rounding just past 1 from making acos return NaN. Example: pitch 30°,
        // roll 0°, no bias gives acos(0.866) = 30°.
        return Math.toDegrees(acos(abs(cos(ar) * cos(ro)).coerceIn(0.0, 1.0)))
    }

    /**
     * Média das amostras quando há pelo menos [minimo] delas e a amplitude
     * (máximo − mínimo) não passa de [toleranciaGraus]; senão null.
     */
    fun leituraEstavel(amostras: List<Float>, toleranciaGraus: Float = 0.3f, minimo: Int = 8): Float? {
        if (amostras.size < minimo) return null
        // Written as a negation so a NaN spread also returns null, since any comparison with NaN
        // is false. The size check above keeps max() and min() off an empty list while minimo is
        // at least 1.
        if (!(amostras.max() - amostras.min() <= toleranciaGraus)) return null
        return amostras.average().toFloat()
    }

    // ---------- nível ----------

    data class Nivel(val viesArfagem: Double, val viesRolagem: Double, val em: Long?)

    fun nivel(ctx: Context): Nivel {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Nivel(
            p.getFloat("cal_nivel_arfagem", 0f).toDouble(),
            p.getFloat("cal_nivel_rolagem", 0f).toDouble(),
            p.getLong("cal_nivel_em", 0L).takeIf { it > 0L },
        )
    }

    fun gravarNivel(ctx: Context, viesArfagem: Double, viesRolagem: Double) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("cal_nivel_arfagem",
                max(-VIES_NIVEL_MAXIMO_GRAUS, min(VIES_NIVEL_MAXIMO_GRAUS, viesArfagem)).toFloat())
            .putFloat("cal_nivel_rolagem",
                max(-VIES_NIVEL_MAXIMO_GRAUS, min(VIES_NIVEL_MAXIMO_GRAUS, viesRolagem)).toFloat())
            .putLong("cal_nivel_em", System.currentTimeMillis())
            .apply()
    }

    fun removerNivel(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("cal_nivel_arfagem").remove("cal_nivel_rolagem").remove("cal_nivel_em")
            .apply()
    }

    // ---------- som ----------

    data class Som(val ajusteDb: Double, val em: Long?, val como: String?)

    fun som(ctx: Context): Som {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Som(
            p.getFloat("cal_som_ajuste", 0f).toDouble(),
            p.getLong("cal_som_em", 0L).takeIf { it > 0L },
            p.getString("cal_som_como", null),
        )
    }

    fun gravarSom(ctx: Context, ajusteDb: Double, como: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("cal_som_ajuste",
                max(-AJUSTE_SOM_MAXIMO_DB, min(AJUSTE_SOM_MAXIMO_DB, ajusteDb)).toFloat())
            .putLong("cal_som_em", System.currentTimeMillis())
            .putString("cal_som_como", como)
            .apply()
    }

    /** Volta à leitura bruta do microfone. */
    fun apagarSom(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("cal_som_ajuste").remove("cal_som_em").remove("cal_som_como")
            .apply()
    }

    // ---------- vibração ----------

    data class Vibracao(val tara: Double, val fator: Double, val em: Long?)

    fun vibracao(ctx: Context): Vibracao {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Vibracao(
            p.getFloat("cal_vib_tara", 0f).toDouble(),
            p.getFloat("cal_vib_fator", 1f).toDouble(),
            p.getLong("cal_vib_em", 0L).takeIf { it > 0L },
        )
    }

    fun gravarVibracao(ctx: Context, tara: Double, fator: Double) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("cal_vib_tara", max(0.0, tara).toFloat())
            .putFloat("cal_vib_fator",
                max(FATOR_VIBRACAO_MIN, min(FATOR_VIBRACAO_MAX, fator)).toFloat())
            .putLong("cal_vib_em", System.currentTimeMillis())
            .apply()
    }

    fun apagarVibracao(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("cal_vib_tara").remove("cal_vib_fator").remove("cal_vib_em")
            .apply()
    }

    /**
     * A null em means no calibration. The date uses the device clock and the pt-BR pattern.
     */
    fun descricaoSom(s: Som): String =
        if (s.em == null) "Sem calibração (leitura bruta do microfone)."
        else "Calibrado em ${SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(s.em))}: " +
            "ajuste de ${"%+.1f".format(s.ajusteDb)} dB${s.como?.let { " ($it)" }.orEmpty()}."

    fun descricaoVibracao(v: Vibracao): String =
        if (v.em == null) "Sem calibração (leitura bruta do acelerômetro)."
        else "Calibrado em ${SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(v.em))}: " +
            "tara ${"%.2f".format(v.tara)} m/s², fator ${"%.2f".format(v.fator)}."
}
