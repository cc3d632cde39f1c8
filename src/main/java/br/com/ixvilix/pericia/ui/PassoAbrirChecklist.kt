package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.Composable
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Navegacao

/** Passo do checklist: seleciona a sessão e abre a ficha da vistoria. */
@Composable
internal fun PassoAbrirChecklist(daSessao: List<RegistroFicha>, vm: CapturaViewModel, sessao: Sessao, nav: Navegacao) {
    // The emphasis matches the label: highlighted only while the session has no records, which is
    // when it reads "Abrir".
    BotaoLargo(
        if (daSessao.isEmpty()) "Abrir checklist" else "Continuar checklist",
        daSessao.isEmpty(),
    ) {
        // The session is selected before navigating, so the form screen opens on it.
        vm.selecionarSessao(sessao)
        nav.abrir("ficha_vistoria")
    }
}
