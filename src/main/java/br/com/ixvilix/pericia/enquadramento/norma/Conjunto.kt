package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Enquadramento de um conjunto de atividades: a classe vem da atividade
 * determinante e o fator locacional é o maior entre as atividades.
 */
object Conjunto {

    data class Resultado(
        val classe: Int,
        val fatorLocacional: Int,
        val determinante: AtividadeDoConjunto,
        val modalidadeTabela3: String?
    )

    fun enquadrar(
        atividades: List<AtividadeDoConjunto>,
        tabela3: Map<String, String>
    ): Resultado? {
        if (atividades.isEmpty()) return null
        // A classe do conjunto é a da atividade de maior classe (IV > III > II > I);
        // a FL considerada é então a maior dentre as atividades.
        val determinante = atividades.reduce { a, b -> if (a.classe < b.classe) b else a }
        val fl = atividades.maxOf { it.fatorLocacional }
        return Resultado(
            classe = determinante.classe,
            fatorLocacional = fl,
            determinante = determinante,
            modalidadeTabela3 = tabela3["${determinante.classe}|$fl"]
        )
    }
}
