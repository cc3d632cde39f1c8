package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroRestricao
import br.com.ixvilix.pericia.dados.Sessao
import java.text.SimpleDateFormat
import java.util.Locale

// Linha de uma foto da sessão: miniatura, detalhes, restrições e ações.
@Composable
private fun LinhaFoto(vm: CapturaViewModel, sessao: Sessao, sessaoSelada: Boolean, f: Foto,
                      restricoes: List<RegistroRestricao>, irParaCamera: () -> Unit) {
    // State is keyed by photo id, so a row reused for another photo starts with both dialogs
    // closed.
    var marcando by remember(f.id) { mutableStateOf(false) }
    // A segunda foto do mesmo ponto: o "antes e depois".
    var repetindo by remember(f.id) { mutableStateOf(false) }
    if (repetindo) {
        Dialog(onDismissRequest = { repetindo = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TelaAntesDepois(vm = vm, fotoOriginal = f, aoVoltar = { repetindo = false })
        }
    }
    // Marcação da foto; o arquivo marcado é salvo pelo view model.
    if (marcando) {
        Dialog(onDismissRequest = { marcando = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TelaMarcarFoto(
                fotoOriginal = f,
                onFinalizar = { arquivo -> vm.salvarMarcacao(f, arquivo); marcando = false },
                onCancelar = { marcando = false },
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Shows the captioned file when it exists, otherwise the original.
        MiniaturaFoto(f.arquivoComLegenda ?: f.arquivoOriginal)
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Título: a ocorrência ou a observação do checklist.
        Text(
            f.tipoOcorrencia ?: f.observacao?.takeIf { it.startsWith("Checklist: ") } ?: "Registro",
            color = Cores.texto, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // Sem posição (0,0), mostra o aviso em vez de um ponto.
        if (f.lat == 0.0 && f.lon == 0.0) {
            // A fix at exactly 0,0 is treated as missing, so it shows this warning too.
            Mono("sem posição GNSS · ${fmt.format(java.util.Date(f.instante))}", Cores.atencaoClaro, 10)
        } else {
            // Coordenada em UTM.
            val u = remember(f.lat, f.lon) { br.com.ixvilix.pericia.geo.Utm.projetar(f.lat, f.lon) }
            // Precision is rounded to whole metres and is followed by the capture time.
            val coord = u.formatado() + " · ±%.0f m · %s"
            Mono(String.format(coord, f.precisaoM, fmt.format(java.util.Date(f.instante))), Cores.textoFraco, 10)
        }
        f.endereco?.let { Spacer(Modifier.height(3.dp)); Mono(it, Cores.textoFraco, 10) }
        // Restrições ambientais achadas para o ponto da foto.
        for (r in restricoes) {
            Spacer(Modifier.height(3.dp))
            // Only "DENTRO" counts as inside. Any other status shows the distance to the layer,
            // rounded to whole metres with US formatting.
            val dentro = r.situacao == "DENTRO"
            Text(
                (if (dentro) "▲ " else "◆ ") + r.camada + " — " +
                    if (dentro) "interno"
                    else "a ${String.format(java.util.Locale.US, "%.0f", r.distanciaM)} m, indefinido",
                color = if (dentro) Cores.alertaClaro else Cores.atencaoClaro, fontSize = Tipos.detalhe,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Início do SHA-256 da foto.
            Mono(f.sha256.take(12), Cores.textoFraco, 10)
            Spacer(Modifier.weight(1f))
            // Com a sessão selada, exporta a prova desta foto.
            if (sessaoSelada) {
                Text("Prova desta foto", color = Cores.textoFraco, fontSize = Tipos.explicativo,
                    modifier = Modifier.clickable { vm.exportarProvaDaFoto(sessao, f) })
                Spacer(Modifier.width(14.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            AcaoTexto("Marcar na foto") { marcando = true }
            AcaoTexto("Repetir no mesmo ponto (antes e depois)") { repetindo = true }
        }
    }
    // The divider closes each photo row so consecutive photos stay visually separated.
    HorizontalDivider(color = Cores.linha)
}

/**
 * The date pattern uses a two-digit year and a 24-hour clock, with Brazilian Portuguese locale
 * rules.
 */
private val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale("pt", "BR"))
