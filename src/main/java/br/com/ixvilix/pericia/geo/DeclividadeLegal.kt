package br.com.ixvilix.pericia.geo

import kotlin.math.tan

/**
 * Traduz o ângulo medido pelo sensor para o texto do laudo.
 *
 * Os limiares saem da Lei 12.651/2012, e a base legal aparece nas frases.
 */
object DeclividadeLegal {

    /**
     * Inclusive: exactly 25.0° already counts as USO_RESTRITO.
     */
    const val LIMITE_USO_RESTRITO = 25.0 // art. 11
    /**
     * Exclusive: only angles above 45.0° are APP, per the quoted "superior a 45º". Exactly 45.0°
     * stays USO_RESTRITO.
     */
    const val LIMITE_APP = 45.0           // art. 4º, V
    /**
     * The check uses a strict <, so 43.0° and 27.0° are not flagged, while 43.5° is.
     */
    const val MARGEM_CONFERIR = 2.0

    enum class Faixa(val titulo: String, val base: String) {
        SEM_RESTRICAO(
            "Sem restrição pela declividade",
            "Lei 12.651/2012, art. 4º, V e art. 11",
        ),
        USO_RESTRITO(
            "Área de uso restrito",
            "Lei 12.651/2012, art. 11",
        ),
        APP(
            "APP por declividade",
            "Lei 12.651/2012, art. 4º, V",
        ),
    }

    fun faixa(graus: Double): Faixa = when {
        // APP must be tested first, because any angle above 45° also passes the >= 25 test. NaN
        // fails both tests and falls to SEM_RESTRICAO.
        graus > LIMITE_APP -> Faixa.APP
        graus >= LIMITE_USO_RESTRITO -> Faixa.USO_RESTRITO
        else -> Faixa.SEM_RESTRICAO
    }

    /** Graus para percentual de declividade. */
    fun percentual(graus: Double): Double = tan(Math.toRadians(graus)) * 100

    /** O porquê, para o laudo não sair com número solto. */
    fun porQue(graus: Double): String = when (faixa(graus)) {
        // The 100% figure follows from percentual: tan(45°) × 100 = 100.
        Faixa.APP ->
            "Passa de 45° (100% de declividade). A lei considera APP \"as encostas " +
                "ou partes destas com declividade superior a 45º\" (art. 4º, V). APP " +
                "existe para garantir a estabilidade geológica e proteger o solo " +
                "(art. 3º, II): a vegetação nativa fica, e suprimir só nos casos " +
                "excepcionais da lei."
        Faixa.USO_RESTRITO ->
            "Está entre 25° e 45°. Não é APP, é área de uso restrito (art. 11): " +
                "pode manejo florestal sustentável e manter a atividade " +
                "agrossilvipastoril que já existe, mas é vedado abrir área nova, " +
                "salvo utilidade pública e interesse social."
        Faixa.SEM_RESTRICAO ->
            "Abaixo de 25° a declividade sozinha não cria APP nem uso restrito. " +
                "APP de curso d'água, nascente e topo de morro continuam valendo, " +
                "independentes do ângulo."
    }

    /** Texto com quanto falta para o limite seguinte, ou quanto já passou do limite de APP, em graus. */
    fun distanciaDoLimite(graus: Double): String = when {
        // Uses the same cut points as faixa, so the text agrees with the band. Exactly 45.0° reads
        // 0.0° left to APP. format uses the default locale's decimal separator.
        graus > LIMITE_APP ->
            "%.1f° acima do limite de APP (45°)".format(graus - LIMITE_APP)
        graus >= LIMITE_USO_RESTRITO ->
            "Faltam %.1f° para APP (45°)".format(LIMITE_APP - graus)
        else ->
            "Faltam %.1f° para uso restrito (25°)".format(LIMITE_USO_RESTRITO - graus)
    }

    /** Perto dos limiares (dentro de [MARGEM_CONFERIR]) vale marcar o ângulo para conferir depois. */
    fun pertoDeLimite(graus: Double): Boolean =
        kotlin.math.abs(graus - LIMITE_APP) < MARGEM_CONFERIR ||
            kotlin.math.abs(graus - LIMITE_USO_RESTRITO) < MARGEM_CONFERIR
}
