package br.com.ixvilix.pericia.enquadramento.norma

/**
 * Veredito sobre estar pronto para protocolar, pelo que foi respondido.
 */
enum class Semaforo(val rotulo: String) {
    /**
     * Constants are declared from ready to blocked. rotulo holds the verdict text.
     */
    VERDE("Pronto para protocolar, pelo que foi respondido"),
    AMARELO("Dá para protocolar, mas há pontos que costumam virar exigência"),
    VERMELHO("Há impedimento: resolva antes de protocolar"),
}
