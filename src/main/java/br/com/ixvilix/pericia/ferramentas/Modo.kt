package br.com.ixvilix.pericia.ferramentas

/** Quanta ferramenta o analista vê de uma vez.
 *
 *  O modo simples mostra o essencial, com botões grandes, e deixa o resto a um
 *  toque de distância; o completo mostra tudo. */
enum class Modo(val titulo: String, val descricao: String) {
    /**
     * The choice is saved by name under the "modo" key, so renaming an entry makes a stored manual
     * choice unreadable.
     */
    SIMPLES(
        titulo = "Simples",
        descricao = "Só o essencial em cada aba, com botões grandes. O resto fica a um toque."
    ),
    COMPLETO(
        titulo = "Completo",
        descricao = "Todas as ferramentas à mostra, inclusive as mais técnicas."
    )
}
