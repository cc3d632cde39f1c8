package br.com.ixvilix.pericia.enquadramento.norma

/**
 * O enquadramento da DN 217: porte pelo parâmetro (limites ou categorias), classe pela Tabela 2,
 * fator locacional pelo maior peso incidente (art. 6º, §3º) e modalidade pela Tabela 3, com as
 * restrições de cadastro (arts. 19 e 20), a modalidade fixa e os casos especiais da base.
 */
object Enquadramento {

    /** Margem abaixo de um limite que dispara o aviso "perto do teto" (escolha desta ferramenta). */
    private const val MARGEM = 0.05

    data class Porte(val grau: Grau?, val dispensa: Dispensa?, val lacuna: Lacuna?)

    data class Resultado(
        val atividade: Atividade,
        val porte: Grau,
        val potencial: Grau,
        val classe: Int,
        val fatorLocacional: Int,
        val criterios: List<CriterioLocacional>,
        val fatores: List<FatorRestricao>,
        val modalidadeTabela3: String,
        val modalidade: String,
        val motivos: List<String>,
        val caso: CasoEspecial?,
        val comEia: Boolean,
        val prazoAnalise: String,
    )

    fun limites(a: Atividade, alternativa: Boolean): List<Double> =
        if (alternativa) a.limitesAlternativos ?: a.limites else a.limites

    fun potencial(a: Atividade, alternativa: Boolean): PotencialPoluidor =
        if (alternativa) a.ppAlternativo ?: a.pp else a.pp

    /** O limite de porte igual ao valor informado; null quando não há. */
    fun limiteAtingido(atividade: Atividade, valor: Double, alternativa: Boolean): Double? =
        limites(atividade, alternativa).firstOrNull { it > 0.0 && it == valor }

    /** O limite de porte até 5% acima do valor informado; null quando não há. */
    fun pertoDoTeto(atividade: Atividade, valor: Double, alternativa: Boolean): Double? =
        limites(atividade, alternativa).firstOrNull { it > 0.0 && valor < it && valor >= it * (1 - MARGEM) }

    /** Porte pelo valor digitado: grau, ou dispensa abaixo do mínimo, ou lacuna da base. */
    fun porte(atividade: Atividade, valor: String, alternativa: Boolean): Porte {
        if (atividade.categorias.isNotEmpty()) {
            if (valor.isBlank()) return Porte(null, null, null)
            val c = atividade.categorias.firstOrNull { semAcento(it.rotulo) == semAcento(valor) }
                ?: return Porte(null, null, Lacuna(
                    "\"$valor\" não é uma categoria de ${atividade.codigo}.",
                    "Categorias: " + atividade.categorias.joinToString("; ") { it.rotulo },
                ))
            return Porte(c.porte, null, null)
        }
        val lim = limites(atividade, alternativa)
        if (lim.size != 3) return Porte(null, null, Lacuna(
            "A base não traz os limites de porte de ${atividade.codigo}.",
            "Informe porte e potencial à mão, conforme a listagem da DN 217.",
        ))
        val v = Numeros.ler(valor) ?: return Porte(null, null, null)
        return when {
            v <= lim[0] -> Porte(null, Dispensa(
                "${atividade.parametro} de ${Numeros.porExtenso(v)} ${atividade.unidade} não passa do mínimo " +
                    "da listagem (${Numeros.porExtenso(lim[0])} ${atividade.unidade}): a atividade não é " +
                    "passível de licenciamento ambiental pela DN 217.",
                "DN COPAM 217/2017, Anexo Único, ${atividade.codigo}",
            ), null)
            v <= lim[1] -> Porte(Grau.P, null, null)
            v <= lim[2] -> Porte(Grau.M, null, null)
            else -> Porte(Grau.G, null, null)
        }
    }

    /** Classe, fator locacional e modalidade; null quando a base não cobre a combinação. */
    fun enquadrar(
        regras: Regras,
        atividade: Atividade,
        porte: Grau,
        potencial: Grau,
        criterios: List<CriterioLocacional>,
        fatores: List<FatorRestricao>,
        comEia: Boolean,
    ): Resultado? {
        val classe = regras.tabela2["${porte.name}${potencial.name}"] ?: return null
        val fl = criterios.maxOfOrNull { it.peso } ?: 0
        val tabela3 = regras.tabela3["$classe|$fl"] ?: return null
        var modalidade = tabela3
        val motivos = mutableListOf<String>()
        regras.restricoes.modalidadeFixa[atividade.codigo]?.let {
            modalidade = it.sigla
            motivos += "${it.item.referencia}: ${it.item.nome} — modalidade ${it.sigla}."
        }
        if (modalidade.contains("Cadastro")) {
            regras.restricoes.cadastroProibido(atividade.codigo, classe)?.let {
                modalidade = regras.restricoes.modalidadeSubstituta
                motivos += "${it.referencia}: cadastro vedado, segue por ${regras.restricoes.modalidadeSubstituta}."
            }
        }
        val caso = regras.casos.para(atividade.codigo)
        if (caso != null) {
            if (caso.efeito == CasoEspecial.Efeito.MODALIDADE_ALTERNATIVA && caso.modalidade != null) {
                motivos += "${caso.referencia}: ${caso.resumo} (${caso.condicao}) — ${caso.modalidade}."
            } else {
                motivos += "${caso.referencia}: ${caso.resumo}."
            }
        }
        if (criterios.size > 1) motivos += "Os pesos não se somam: prevalece o maior (art. 6º, §3º)."
        return Resultado(
            atividade, porte, potencial, classe, fl, criterios, fatores, tabela3, modalidade, motivos, caso, comEia,
            if (comEia) regras.gerais.prazoAnaliseEiaTexto else regras.gerais.prazoAnaliseTexto,
        )
    }
}
