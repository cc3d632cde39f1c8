package br.com.ixvilix.pericia.ferramentas

/**
 * As abas da tela inicial. VISTORIA é a principal: o app abre nela e o voltar da tela inicial
 * volta para ela. Guardada com rememberSaveable: renomear uma entrada perde a aba salva.
 */
enum class Aba(val titulo: String, val icone: IconeGaveta) {
    VISTORIA("Vistoria", IconeGaveta.CASA),
    FERRAMENTAS("Ferramentas", IconeGaveta.FERRAMENTAS),
    MAIS("Mais", IconeGaveta.MAIS),
}
