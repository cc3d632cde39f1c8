package br.com.ixvilix.pericia.geo

import java.util.Locale

/**
 * Uso insignificante de recursos hídricos em Minas Gerais, pela Deliberação Normativa
 * CERH-MG nº 09, de 16 de junho de 2004:
 *  - art. 1º: captações e derivações superficiais de até 1 L/s; nas UPGRHs do norte do
 *    estado (semiárido), até 0,5 L/s;
 *  - art. 2º: acumulações superficiais de até 5.000 m³; nas mesmas UPGRHs, até 3.000 m³.
 * Acima disso o uso depende de outorga do IGAM.
 */
object UsoInsignificante {

    const val BASE_LEGAL = "Deliberação Normativa CERH-MG nº 09/2004"

    /** Limiares gerais (art. 1º e 2º). */
    const val VAZAO_GERAL_LS = 1.0
    const val ACUMULACAO_GERAL_M3 = 5_000.0

    /** Limiares das UPGRHs do norte (semiárido). */
    const val VAZAO_NORTE_LS = 0.5
    const val ACUMULACAO_NORTE_M3 = 3_000.0

    /** UPGRHs com os limiares menores: Jequitaí/Pacuí, Urucuia, Pandeiros, Verde Grande,
     *  Jequitinhonha, Pardo e Mucuri. */
    val UPGRHS_NORTE = setOf("SF6", "SF8", "SF9", "SF10", "JQ1", "JQ2", "JQ3", "PA1", "MU1")

    /** Captações subterrâneas (poço manual, surgência, cisterna) de até 10 m³/dia em todas as UPGRHs (art. 3º). */
    const val SUBTERRANEA_M3_DIA = 10.0

    /**
     * Captação subterrânea de [volumeM3Dia]. O poço tubular não está entre as captações do art. 3º
     * e depende de outorga.
     */
    fun classificarSubterranea(volumeM3Dia: Double, pocoTubular: Boolean): ResultadoUsoInsignificante {
        val insignificante = !pocoTubular && volumeM3Dia <= SUBTERRANEA_M3_DIA
        return ResultadoUsoInsignificante(
            classificacao = if (insignificante) ClassificacaoUso.INSIGNIFICANTE else ClassificacaoUso.ACIMA_DO_LIMIAR,
            limiar = if (pocoTubular) "poço tubular: sempre outorga"
            else String.format(Locale("pt", "BR"), "captação subterrânea de até %.0f m³/dia (todas as UPGRHs)", SUBTERRANEA_M3_DIA),
            baseLegal = "$BASE_LEGAL, art. 3º",
        )
    }

    /**
     * Captação superficial de [vazaoLs] (e, com barramento, acumulação de [acumulacaoM3]) na
     * circunscrição [siglaCh]; sem a sigla vale o limiar geral.
     */
    fun classificarSuperficial(vazaoLs: Double, acumulacaoM3: Double?, siglaCh: String?): ResultadoUsoInsignificante {
        val sigla = siglaCh?.uppercase(Locale.ROOT)?.replace(Regex("[^A-Z0-9]"), "")
        val norte = sigla in UPGRHS_NORTE
        val limVazao = if (norte) VAZAO_NORTE_LS else VAZAO_GERAL_LS
        val limAcumulacao = if (norte) ACUMULACAO_NORTE_M3 else ACUMULACAO_GERAL_M3
        val insignificante = vazaoLs <= limVazao && (acumulacaoM3 == null || acumulacaoM3 <= limAcumulacao)
        val br = Locale("pt", "BR")
        val onde = when {
            norte -> "UPGRH $sigla, do norte"
            sigla.isNullOrEmpty() -> "limiar geral, sem a bacia"
            else -> "UPGRH $sigla"
        }
        val limiar = String.format(br, "captação de até %.1f L/s", limVazao) +
            (if (acumulacaoM3 != null) String.format(br, " e acumulação de até %,.0f m³", limAcumulacao) else "") +
            " ($onde)"
        val condicoes = if (insignificante && acumulacaoM3 == null) {
            listOf(String.format(br, "Havendo barramento, acumulação de até %,.0f m³ (art. 2º).", limAcumulacao))
        } else emptyList()
        return ResultadoUsoInsignificante(
            classificacao = if (insignificante) ClassificacaoUso.INSIGNIFICANTE else ClassificacaoUso.ACIMA_DO_LIMIAR,
            limiar = limiar,
            baseLegal = "$BASE_LEGAL, art. 1º" + if (acumulacaoM3 != null) " e art. 2º" else "",
            condicoesAdicionais = condicoes,
        )
    }
}
