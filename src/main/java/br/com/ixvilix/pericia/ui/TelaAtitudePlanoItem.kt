/*
 * Renders one list item for recording plane attitude: a live preview of dip direction and dip, an
 * arm/lock control, plane-type chips, an optional note and a register button, plus export buttons
 * once measurements exist. All state is hoisted to the caller. `travada`, `armada`,
 * `tipoSelecionado`, `obs` and `medidas` are read and written here but owned outside. Registering
 * copies the preview, stamps it with time and the current position, and hands the extended list to
 * `salvar`. It then clears the note and the lock.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.geo.AtitudePlano
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TelaAtitudePlanoItem(
    previa: AtitudePlano.Medida?,
    mergulho: Float?,
    declinacao: State<Float?>,
    orientacao: State<EstadoCampo.Orientacao>,
    travada: MutableState<Pair<Float, Float>?>,
    armada: MutableState<Boolean>,
    tipoSelecionado: MutableState<AtitudePlano.Tipo>,
    obs: MutableState<String>,
    vm: CapturaViewModel,
    escopo: CoroutineScope,
    arquivo: File,
    medidas: MutableState<List<AtitudePlano.Medida>>,
    ctx: Context
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Encoste as costas do celular no plano (use uma prancheta se a rocha for rugosa).",
            color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 18.sp)
        Spacer(Modifier.height(10.dp))
        // With no preview, a dip below 2° shows "plano horizontal" and anything else shows a dash.
        // A null `mergulho` defaults to 90, so it falls to the dash; for example 1.5 gives
        // horizontal and 3 gives the dash.
        Text(previa?.clar ?: if ((mergulho ?: 90f) < 2f) "plano horizontal" else "—",
            color = Cores.texto, fontSize = 52.sp, fontWeight = FontWeight.Bold)
        Text("rumo do mergulho / mergulho", color = Cores.textoFraco, fontSize = Tipos.detalhe)
        if (previa != null) {
            Spacer(Modifier.height(6.dp))
            Text("Direção (mão direita): ${previa.maoDireita}",
                color = Cores.bomClaro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The legend is chosen by `previa.verdadeiro`. The declination is formatted to one
            // decimal in the Brazilian locale, so 21.34 is shown as "21,3°".
            val leg = if (previa.verdadeiro)
                "norte verdadeiro (declinação %.1f°)".format(Locale("pt", "BR"), declinacao.value)
            else "norte MAGNÉTICO: sem posição, sem declinação"
            Text(leg, color = if (previa.verdadeiro) Cores.textoFraco else Cores.atencaoClaro,
                fontSize = Tipos.detalhe)
        }
        if (orientacao.value.precisaoBussola.precisaCalibrar)
            Text("Bússola com baixa precisão: faça o movimento em 8 longe de metal.",
                color = Cores.atencaoClaro, fontSize = Tipos.detalhe, modifier = Modifier.padding(top = 6.dp))

        Spacer(Modifier.height(8.dp))
        // Cases are checked in order, so a locked reading hides the armed state. This block only
        // clears `travada` or toggles `armada`; it never sets the lock itself.
        when {
            travada.value != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔒 LEITURA TRAVADA", color = Cores.atencaoClaro, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(14.dp))
                AcaoTexto("soltar") { travada.value = null }
            }
            armada.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Segure firme…", color = Cores.textoFraco, fontSize = 13.sp)
                Spacer(Modifier.width(14.dp))
                AcaoTexto("cancelar") { armada.value = false }
            }
            else -> AcaoTexto("Travar ao estabilizar") { armada.value = true }
        }
    }

    // tipo de plano
    Rotulo("TIPO DE PLANO")
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // One chip is shown per enum entry, in declaration order. The selected chip is found by
        // equality with `tipoSelecionado`, and tapping a chip replaces the selection.
        AtitudePlano.Tipo.entries.forEach { t ->
            ChipPilula(t.rotulo, tipoSelecionado.value == t) { tipoSelecionado.value = t }
        }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(obs.value, { obs.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Observação (opcional)") })
        Spacer(Modifier.height(10.dp))
        // The `!!` on `previa` below depends on the click only firing while a preview exists,
        // which is what the third argument here is tied to.
        BotaoLargo("Registrar medida", true, previa != null) {
            // Position is read at click time, not when the preview was computed. The copy keeps
            // the preview's angles and adds timestamp, latitude, longitude, accuracy and the
            // trimmed note.
            val pos = vm.estadoCampo.posicao.value
            val m = previa!!.copy(
                instante = System.currentTimeMillis(),
                lat = pos.lat, lon = pos.lon, precisaoM = pos.precisaoM,
                observacao = obs.value.trim())
            // The new list is built from the current value plus the new measurement; `salvar`
            // receives it along with the state and file.
            salvar(escopo, medidas, arquivo, medidas.value + m, vm)
            // Clearing the note and releasing the lock lets the next measurement start from a live
            // reading.
            obs.value = ""; travada.value = null
            // The count is read from `medidas` after `salvar` returns, so it reflects whatever
            // that state holds at that moment.
            vm.avisar("Medida ${medidas.value.size}: ${m.clar}")
        }
    }

    // exportação
    if (medidas.value.isNotEmpty()) {
        Rotulo("MEDIDAS (${medidas.value.size})")
        Row(Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps a format key passed to `exportarAtitudes` to its button label.
            // `weight(1f)` splits the row equally between the two buttons.
            listOf("csv" to "Exportar CSV", "kmz" to "Exportar KMZ").forEach { (formato, rotulo) ->
                Box(Modifier.weight(1f)) {
                    BotaoLargo(rotulo) {
                        // Export runs on the IO dispatcher in the caller's scope. It receives the
                        // `medidas` state itself rather than a copy of the list.
                        escopo.launch(Dispatchers.IO) {
                            exportarAtitudes(ctx, formato, medidas, vm)
                        }
                    }
                }
            }
        }
    }
}
