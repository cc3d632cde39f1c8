/*
 * Builds the header of a session's detail view inside a lazy list item: four indicators, the
 * linked activity, a checklist button while the session is open, the inspection mode, address
 * completion, collapsible export and integrity sections, and a closing label. The restriction,
 * undefined and precision values come precomputed from the caller. Only the missing-address count
 * is derived here. Because the code reads fotos.value, the block recomposes whenever the photo
 * list changes. Actions go to the view model or to the navigation callbacks.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao

@Composable
internal fun LazyItemScope.TelaDetalheSessaoItem(
    sessao: Sessao,
    vm: CapturaViewModel,
    irParaCamera: () -> Unit,
    comRestricao: Int,
    indefinidos: Int,
    comPosicao: List<Foto>,
    precisaoMedia: Float,
    fotos: State<List<Foto>>,
    irParaChecklist: () -> Unit,
    irParaIntegridade: MutableState<Boolean>
) {
        // Indicadores: total de registros, em restrição,
        // indefinidos e a precisão média.
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on each of the four indicators splits the row into equal widths, and the
            // total is read from the fotos state.
            Indicador(
                fotos.value.size.toString(), "REGISTROS",
                Cores.texto, Modifier.weight(1f)
            )
            Indicador(
                comRestricao.toString(), "EM RESTRIÇÃO",
                Cores.alertaClaro, Modifier.weight(1f)
            )
            Indicador(
                indefinidos.toString(), "INDEFINIDOS",
                Cores.atencaoClaro, Modifier.weight(1f)
            )
            // With no positioned photo this shows a dash. Otherwise the average is rounded to
            // whole meters, so 4.6 gives "±5 m", and the label shows the coverage when some photos
            // lack position, such as "PRECISÃO (3/5)".
            Indicador(
                if (comPosicao.isEmpty()) "—" else
                    "±%.0f m".format(
                        precisaoMedia
                    ),
                if (comPosicao.size == fotos.value.size) "PRECISÃO MÉDIA"
                else "PRECISÃO (${comPosicao.size}/${fotos.value.size})",
                Cores.texto, Modifier.weight(1f)
            )
        }
        // Atividade vinculada — só
        // exibe se houver.
        sessao.atividadeCodigo?.let { cod ->
            Text(
                listOfNotNull(cod, sessao.atividadeNome).joinToString(" · "),
                color = Cores.textoFraco, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        // Vistoria sem fechamento: o checklist da atividade fica
        // disponível.
        if (sessao.fechadaEm == null) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                BotaoLargo(
                    texto = "Checklist desta vistoria",
                    primario = true,
                    onClick = irParaChecklist
                )
            }
        }

        // Rendered whether or not the session is closed.
        ModoVistoria(vm, sessao, irParaCamera)

        // Endereços legíveis dependem de rede e são completados
        // sob demanda. Só conta fotos com coordenada: sem ela
        // não há o que consultar.
        val semEndereco = fotos.value.count { f ->
            f.endereco == null && (f.lat != 0.0 || f.lon != 0.0)
        }
        // A photo counts as lacking a coordinate only when lat and lon are both exactly 0.0, so a
        // photo at (0.0, -46.6) is still counted. With a count of zero the action stays hidden.
        if (semEndereco > 0) {
            // The count shown only changes once the fotos state emits a new list.
            AcaoTexto(
                "Completar endereço de $semEndereco foto(s) · usa a internet",
                onClick = { vm.resolverEnderecos(sessao.id) },
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // Declared outside the accordion, so the format choice survives collapsing the section,
        // and rememberSaveable keeps it across recreation.
        val escolhendoFormato = rememberSaveable { mutableStateOf(false) }
        SecaoAcordeao("EXPORTAR", padrao = false) {
            ExportacaoSecao(escolhendoFormato, vm, sessao)
        }
        SecaoAcordeao("INTEGRIDADE", padrao = false) {
            BotaoIntegridade(irParaIntegridade)
        }

        Rotulo("REGISTROS")
}
