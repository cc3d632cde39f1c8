package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Navegacao

/**
 * Passo das fotos: seleciona a sessão e vai para a câmera. O botão fica em
 * destaque quando o checklist já tem registros e ainda não há fotos.
 */
@Composable
internal fun PassoFotografar(daSessao: List<RegistroFicha>, sessao: Sessao, vm: CapturaViewModel, nav: Navegacao) {
    // Highlighted once the checklist has at least one record. Stays so until the first photo.
    BotaoLargo("Fotografar", daSessao.isNotEmpty() && sessao.qtdFotos == 0) {
        // As in the checklist step, the session is selected before leaving the screen.
        vm.selecionarSessao(sessao)
        nav.irParaCamera()
    }
}
