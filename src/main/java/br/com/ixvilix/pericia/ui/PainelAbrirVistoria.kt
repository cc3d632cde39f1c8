package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Sessao

/**
 * Cartão mostrado quando não há vistoria aberta: explica a situação e o botão
 * liga o estado de criação de uma nova vistoria.
 */
@Composable
internal fun PainelAbrirVistoria(
    sessao: Sessao?,
    criando: MutableState<Boolean>,
) {
    // A null session means no inspection exists yet; otherwise the last one is closed, and its
    // title is shown.
    Text(
        if (sessao == null) "Nenhuma vistoria aberta" else "A última vistoria já foi fechada: \"${sessao.titulo}\"",
        color = Cores.texto,
        fontSize = Tipos.corpo,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        "Abra uma vistoria escolhendo a atividade da DN 217: o checklist sai dela.",
        color = Cores.textoFraco,
        fontSize = Tipos.explicativo,
        lineHeight = 18.sp,
        modifier = Modifier.padding(vertical = 6.dp),
    )
    // The button only sets the flag. The caller watches `criando` to show the creation flow. It is
    // always highlighted here.
    BotaoLargo("Abrir vistoria", true) { criando.value = true }
}
