/*
 * Compose panel that downloads offline map blocks around the current GNSS position. The user picks
 * a radius from the catalog, and the panel estimates the block count and size for that radius. It
 * then starts or cancels the download through FundoOfflineDownload. Download state lives in the
 * shared FundoOfflineDownload.progresso flow, which this panel only observes, so the panel can be
 * left and reopened while a download runs. If the catalog cannot be loaded, nothing is drawn.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.geo.FundoOffline
import br.com.ixvilix.pericia.geo.FundoOfflineDownload

import java.util.Locale

/**
 * Painel que baixa a base do IDE-Sisema em volta de onde o perito está,
 * no raio escolhido. Pode sair da tela: o progresso vive no
 * FundoOfflineDownload.
 */
@Composable
fun BaixarFundoOffline(vm: CapturaViewModel, aoTerminar: () -> Unit) {
    val ctx = LocalContext.current
    // The catalog is loaded once per composition; if loading throws or yields null, the composable
    // returns early and renders nothing.
    val catalogo = remember { runCatching { FundoOfflineDownload.catalogo(ctx) }.getOrNull() } ?: return
    val progresso by FundoOfflineDownload.progresso.collectAsState()
    // rememberSaveable keeps the chosen radius across configuration changes; the first catalog
    // radius is the default, so the catalog must list at least one radius.
    var raioKm by rememberSaveable { mutableIntStateOf(catalogo.raios.first().km) }
    // first throws if no radius has this km; raioKm is only ever set from catalogo.raios entries.
    val raio = catalogo.raios.first { it.km == raioKm }

    // Keyed on terminado, so it runs when that flag changes. It also runs on entry if an already
    // finished download is in the shared state, which calls aoTerminar right away.
    LaunchedEffect(progresso?.terminado) { if (progresso?.terminado == true) aoTerminar() }

    Column(Modifier.fillMaxWidth()) {
        Text("Baixar a base do IDE-Sisema em volta de onde você está",
            color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold,
        )
        // conferidoEm is turned from year-month-day order into day/month/year by splitting on '-',
        // reversing and joining with '/'.
        Text("Relevo (Topodata), córregos com nome (ottotrechos), massas d'água, rodovias, ferrovias, limites e sedes municipais. " +
                "Fonte pública do Estado: o WMS do IDE-Sisema não impõe restrição de acesso (conferido em " +
                catalogo.conferidoEm.split('-').reversed().joinToString("/") + ").",
            modifier = Modifier.padding(top = 4.dp), color = Cores.textoFraco, fontSize = Tipos.explicativo, lineHeight = 17.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            catalogo.raios.forEach { r ->
                ChipPilula("${r.km} km", r.km == raioKm, Modifier.weight(1f)) { raioKm = r.km }
            }
        }
        val pos by vm.estadoCampo.posicao.collectAsState()
        val temFix = pos.lat != null
        // a lista de blocos pode levar um tempo em raios grandes; aqui só
        // é refeita quando o raio ou a presença do fix mudam.
        val blocos = remember(raioKm, temFix) {
            if (pos.lat != null) FundoOffline.blocos(pos.lat!!, pos.lon!!, raio.km.toDouble(), catalogo.zoomMinimo, raio.zoomMaximo).size else null
        }
        // Formatting with the pt-BR locale uses a decimal comma, and %.0f rounds the MB estimate
        // to a whole number.
        val estimativa = blocos?.let { "≈ $it blocos, ≈ %.0f MB, zoom ${catalogo.zoomMinimo} a ${raio.zoomMaximo}. Use Wi-Fi.".format(Locale("pt", "BR"), FundoOffline.estimativaMb(it)) }
            ?: "Aguardando a posição do GNSS…"
        Mono(estimativa, Cores.textoFraco, 11, Modifier.padding(top = 6.dp))

        Spacer(Modifier.height(8.dp))
        val progressoAtual = progresso
        // A running download shows progress and a cancel action; otherwise the start button shows,
        // with any finished result below it.
        when {
            progressoAtual != null && !progressoAtual.terminado -> {
                LinearProgressIndicator(
                    progress = { if (progressoAtual.total == 0) 0f else progressoAtual.feitos.toFloat() / progressoAtual.total },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        "${progressoAtual.feitos} de ${progressoAtual.total} blocos" +
                                if (progressoAtual.falhas > 0) " · ${progressoAtual.falhas} falhas" else "",
                        modifier = Modifier.weight(1f), color = Cores.textoFraco, fontSize = Tipos.detalhe,
                    )
                    AcaoTexto("cancelar", Cores.alertaClaro) { FundoOfflineDownload.cancelar() }
                }
                Text("Pode sair desta tela: o download continua.", color = Cores.textoFraco, fontSize = Tipos.detalhe)
            }
            else -> {
                // The button is enabled only once a block estimate exists, that is, after a fix.
                // The click re-reads the current position instead of the value captured for the
                // estimate.
                BotaoLargo("Baixar mapa desta região", true, blocos != null) {
                    val p = vm.estadoCampo.posicao.value
                    if (p.lat != null && p.lon != null) FundoOfflineDownload.iniciar(ctx, p.lat!!, p.lon!!, raio)
                }
                progressoAtual?.let { e ->
                    Text(
                        e.erro ?: ("Pronto: " + e.arquivo?.name + ". No mapa, toque no seletor do canto até aparecer \"Offline\"."),
                        modifier = Modifier.padding(top = 6.dp),
                        color = if (e.erro != null) Cores.atencaoClaro else Cores.bomClaro,
                        fontSize = Tipos.detalhe, lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}
