package br.com.ixvilix.pericia.ferramentas

/** Como navegar entre as telas. [irParaCamera] abre a câmera; por padrão não
 *  faz nada. */
class Navegacao(
    val voltar: () -> Unit,
    val abrir: (String) -> Unit,
    val irParaCamera: () -> Unit = {}
)
