/*
 * Defines suggested form-factor presets, each pairing a display label, a factor on the 0–1 scale
 * and a text citing where that value comes from, for assisted filling of the field.
 */
package br.com.ixvilix.pericia.florestal

/**
 * Sugestões de fator de forma (FF, 0–1) para preenchimento assistido. Valores
 * justificados por literatura — não são regra fixa.
 */
enum class FatorFormaPreset(
    val rotulo: String,
    val valor: Double,
    val fonte: String,
) {
    /**
     * The 0.70 value is the rounded mean quoted in its own source text, which also gives separate
     * with-bark and without-bark figures.
     */
    NATIVA_FLORESTA_ABERTA(
        rotulo = "Nativa — floresta aberta (0,70)",
        valor = 0.70,
        fonte = "Cubagem rigorosa em Floresta Ombrófila Aberta, noroeste do MT — média 0,70 " +
            "(0,7424 com casca / 0,7297 sem casca). Acta Amazonica/Scielo. Ordem de grandeza, " +
            "não regra fixa — fator de forma varia por espécie e fitofisionomia.",
    ),
    EUCALIPTO(
        rotulo = "Eucalipto — plantio (0,45)",
        valor = 0.45,
        fonte = "Ponto médio da faixa 0,36–0,47 encontrada em estudos de plantios de " +
            "Eucalyptus spp. em várias regiões/idades do Brasil (revisão em Scientia " +
            "Forestalis/IPEF).",
    ),
    /**
     * 0.45 lies between the lowest and highest measurements its source lists, 0.4351 and 0.4534.
     */
    PINUS(
        rotulo = "Pinus — plantio (0,45)",
        valor = 0.45,
        fonte = "Média por xilômetro em Pinus taeda aos 9/13/20 anos: 0,4351 / 0,4455 / " +
            "0,4534 (Nicoletti et al. 2021, Scientia Forestalis 49(131), e3504).",
    ),
    /**
     * Carries 0.0 instead of a real factor, because its label says the value is typed in by hand.
     */
    OUTRO(
        rotulo = "Outro — digitar manualmente",
        valor = 0.0,
        fonte = "Valor próprio, fora dos presets acima.",
    ),
}
