package br.com.ixvilix.pericia.florestal

import java.util.Locale

/**
 * Indicação do estágio sucessional a partir da fitofisionomia e das leituras
 * de campo (DAP médio, altura do dossel e estratificação).
 *
 * Cada critério informado aponta os estágios compatíveis com a leitura; o
 * estágio convergente é o único comum a todos os critérios, e a ausência de
 * estágio comum marca a indicação como divergente.
 */
object EstagioSucessional {

    enum class Estagio(val rotulo: String) {
        INICIAL("inicial"),
        MEDIO("médio"),
        AVANCADO("avançado")
    }

    /** Fitofisionomias; só as formações florestadas têm critério de estágio por DAP e altura. */
    enum class Fitofisionomia(
        val rotulo: String,
        val inciso: String,
        val temCriterioEstagio: Boolean = true
    ) {
        DECIDUAL(
            "Floresta Estacional Decidual", "art. 2º, I"
        ),
        SEMIDECIDUAL(
            "Floresta Estacional Semidecidual", "art. 2º, II"
        ),
        OMBROFILA_DENSA(
            "Floresta Ombrófila Densa", "art. 2º, II"
        ),
        OMBROFILA_MISTA(
            "Floresta Ombrófila Mista", "art. 2º, II"
        ),
        CERRADO_SENTIDO_RESTRITO(
            "Cerrado (sentido restrito)", "sem norma cadastrada",
            temCriterioEstagio = false
        ),
        CAATINGA(
            "Caatinga", "sem norma cadastrada",
            temCriterioEstagio = false
        )
    }

    /** Limites de estágio para uma grandeza medida (DAP em cm ou altura em m). */
    data class Faixa(
        val inicialAte: Double,
        val medioDe: Double,
        val medioAte: Double,
        val avancadoAcima: Double
    )

    /** Faixas de estágio por DAP médio (cm). */
    fun faixaDap(f: Fitofisionomia): Faixa? = when {
        // Sem critério de estágio, não há faixa.
        !f.temCriterioEstagio -> null
        f == Fitofisionomia.DECIDUAL ->
            Faixa(inicialAte = 8.0, medioDe = 8.0, medioAte = 15.0, avancadoAcima = 15.0)
        else ->
            Faixa(inicialAte = 10.0, medioDe = 10.0, medioAte = 20.0, avancadoAcima = 20.0)
    }

    /** Faixas de estágio por altura média do dossel (m). */
    fun faixaAltura(f: Fitofisionomia): Faixa? = when {
        // Sem critério de estágio, não há faixa.
        !f.temCriterioEstagio -> null
        f == Fitofisionomia.DECIDUAL ->
            Faixa(inicialAte = 3.0, medioDe = 3.0, medioAte = 6.0, avancadoAcima = 6.0)
        else ->
            Faixa(inicialAte = 5.0, medioDe = 5.0, medioAte = 12.0, avancadoAcima = 12.0)
    }

    /**
     * Estratificação observada:
     *  - AUSENTE  → inicial
     *  - DOIS     → dossel + sub-bosque → médio
     *  - TRES     → dossel + subdossel + sub-bosque → avançado
     */
    enum class Estratificacao(val rotulo: String) {
        AUSENTE("Sem estratificação definida"),
        DOIS("Dois estratos (dossel e sub-bosque)"),
        TRES("Três estratos (dossel, subdossel e sub-bosque)")
    }

    /** Indicadores qualitativos observáveis em campo. */
    enum class ParametroQualitativo(val rotulo: String) {
        EPIFITAS("Presença de epífitas"),
        SERAPILHEIRA("Serapilheira significativa"),
        TREPADEIRAS("Trepadeiras"),
        CIPOS("Cipós"),
        ESPECIES_PIONEIRAS_OU_INDICADORAS("Espécies pioneiras ou indicadoras")
    }

    /**
     * estagios may be empty when the reading fits no range.
     */
    data class Criterio(
        val nome: String,
        val valor: String,
        val estagios: Set<Estagio>
    )

    /**
     * convergente is non-null only when divergente is false.
     */
    data class Indicacao(
        val criterios: List<Criterio>,
        val convergente: Estagio?,
        val divergente: Boolean
    )

    /**
     * The lower bounds are inclusive for both inicial and médio, so a boundary reading fits two
     * stages. For DECIDUAL, a DAP of exactly 8.0 cm gives {INICIAL, MEDIO}, while 15.0 cm gives
     * only MEDIO because avançado needs a strictly greater value. NaN passes no comparison and
     * yields an empty set, which makes the indication divergent.
     */
    fun estagiosPara(valor: Double, faixa: Faixa): Set<Estagio> = buildSet {
        if (valor <= faixa.inicialAte) add(Estagio.INICIAL)
        if (valor >= faixa.medioDe && valor <= faixa.medioAte) add(Estagio.MEDIO)
        if (valor > faixa.avancadoAcima) add(Estagio.AVANCADO)
    }

    /**
     * The when is exhaustive, so any new Estratificacao constant needs a branch here.
     */
    fun estagioPorEstratificacao(e: Estratificacao): Estagio = when (e) {
        Estratificacao.AUSENTE -> Estagio.INICIAL
        Estratificacao.DOIS -> Estagio.MEDIO
        Estratificacao.TRES -> Estagio.AVANCADO
    }

    /**
     * Indica o estágio cruzando os critérios informados.
     */
    fun indicar(
        fitofisionomia: Fitofisionomia,
        dapMedioCm: Double?,
        alturaDosselM: Double?,
        estratificacao: Estratificacao?
    ): Indicacao {
        if (!fitofisionomia.temCriterioEstagio) {
            // Sem critério de estágio, DAP e altura são ignorados; só a
            // estratificação entra como critério, sem estágio convergente.
            val criteriosSoloFito = buildList {
                if (estratificacao != null) {
                    add(Criterio(
                        nome = "Estratificação",
                        valor = estratificacao.rotulo,
                        estagios = setOf(estagioPorEstratificacao(estratificacao))
                    ))
                }
            }
            return Indicacao(
                criterios = criteriosSoloFito,
                convergente = null,
                divergente = false
            )
        }
        val faixaD = faixaDap(fitofisionomia)
        val faixaA = faixaAltura(fitofisionomia)
        val criterios = buildList {
            if (dapMedioCm != null && faixaD != null) {
                // Locale.US keeps a decimal point whatever the device locale, so 12.5 is written
                // as "12.5 cm" and not "12,5 cm".
                add(Criterio("DAP médio", "%.1f cm".format(Locale.US, dapMedioCm),
                    estagiosPara(dapMedioCm, faixaD)))
            }
            if (alturaDosselM != null && faixaA != null) {
                add(Criterio("Altura do dossel", "%.1f m".format(Locale.US, alturaDosselM),
                    estagiosPara(alturaDosselM, faixaA)))
            }
            if (estratificacao != null) {
                add(Criterio("Estratificação", estratificacao.rotulo,
                    setOf(estagioPorEstratificacao(estratificacao))))
            }
        }
        // Without this return, reduce below would throw on an empty list. With no criteria the
        // indication is neither convergent nor divergent.
        if (criterios.isEmpty()) {
            return Indicacao(criterios, convergente = null, divergente = false)
        }
        // The intersection is the set of stages shared by all criteria. For DECIDUAL, a DAP of 8.0
        // cm gives {INICIAL, MEDIO} and a height of 4.0 m gives {MEDIO}, so MEDIO converges. If
        // two stages remain in common, convergente is null but divergente stays false.
        val comum = criterios.map { it.estagios }
            .reduce { acc, s -> acc intersect s }
        // Convergente só quando os critérios informados têm um único estágio
        // em comum; sem estágio comum, a indicação é divergente.
        return Indicacao(
            criterios = criterios,
            convergente = comum.singleOrNull(),
            divergente = comum.isEmpty()
        )
    }
}
