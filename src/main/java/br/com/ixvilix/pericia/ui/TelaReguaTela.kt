/*
 * Draws a millimetre ruler across the screen using a pixels-per-millimetre factor from
 * CalibracaoRegua, and lets the user calibrate it against a bank card. A slider sets a bar's
 * length in pixels until it matches the card's 85.6 mm side. Saving divides that length by 85.6,
 * stores the result and reads the factor back, so the ruler redraws with it. Removing the
 * calibration deletes the stored value and reads the factor again. The factor and the calibrated
 * flag are remembered state that changes only through these two buttons.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.ferramentas.CalibracaoRegua
import java.util.Locale

/** Largura de um cartão bancário (ISO/IEC 7810 ID-1), o objeto de referência da calibração. */
private const val CARTAO_MM = 85.6f

/**
 * Régua de tela: uma régua em milímetros na borda da tela e a calibração dela contra um cartão
 * bancário, guardada em `pericia_prefs` ([CalibracaoRegua]) e usada também pela Área basal.
 */
@Composable
fun TelaReguaTela(vm: CapturaViewModel, voltar: () -> Unit) {
    val contexto = LocalContext.current
    val metricas = contexto.resources.displayMetrics
    // Read once on entry; after that only the save and remove actions update it.
    var pxPorMm by remember { mutableStateOf(CalibracaoRegua.pxPorMm(contexto, metricas)) }
    var calibrado by remember { mutableStateOf(CalibracaoRegua.calibrado(contexto)) }
    // A barra do cartão, em px, que o usuário ajusta até cobrir o cartão encostado na tela.
    var barraPx by remember { mutableStateOf(CARTAO_MM * pxPorMm) }
    val densidade = LocalDensity.current
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Régua de tela", voltar)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // A régua: traço a cada mm, maior a cada 5 mm e a cada cm.
            Canvas(Modifier.fillMaxWidth().height(56.dp)) {
                var mm = 0
                // Stops at the first tick past the edge: at 16 px/mm on a 1080 px canvas, the
                // ticks run from 0 to 67 mm (1072 px), since 68 mm would fall at 1088 px.
                while (mm * pxPorMm <= size.width) {
                    val x = mm * pxPorMm
                    // Ticks are full height at each 10 mm, 60% at other multiples of 5 mm, and 35%
                    // otherwise.
                    val altura = when { mm % 10 == 0 -> size.height; mm % 5 == 0 -> size.height * 0.6f; else -> size.height * 0.35f }
                    drawLine(Cores.texto, Offset(x, 0f), Offset(x, altura), strokeWidth = 1.5f)
                    mm++
                }
            }
            Mono(
                "%.2f px/mm · %s".format(pt, pxPorMm, if (calibrado) "calibrada" else "densidade relatada pelo Android (sem calibração)"),
                if (calibrado) Cores.bomClaro else Cores.atencaoClaro, modifier = Modifier.padding(16.dp),
            )
            Rotulo("Calibrar com um cartão")
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Encoste o lado maior de um cartão bancário (85,6 mm) na barra e ajuste até a barra ter o " +
                        "mesmo comprimento do cartão.",
                    color = Cores.textoFraco, fontSize = Tipos.explicativo,
                )
                // Converts barraPx to dp so the box is exactly barraPx physical pixels wide.
                Box(Modifier.width(with(densidade) { barraPx.toDp() }).height(28.dp).background(Cores.bom))
                // The range is ±30% around the card length at the reported xdpi (25.4 mm per
                // inch). With xdpi 420, that length is 85.6 × 420 / 25.4 ≈ 1415.4 px, so the range
                // is about 990.8 to 1840.1 px.
                Slider(barraPx, { barraPx = it }, valueRange = (CARTAO_MM * metricas.xdpi / 25.4f) * 0.7f..(CARTAO_MM * metricas.xdpi / 25.4f) * 1.3f)
                BotaoLargo("Gravar calibração", true) {
                    // The stored factor is bar pixels over card millimetres: a 1400 px bar gives
                    // 1400 / 85.6 ≈ 16.36 px/mm.
                    CalibracaoRegua.gravar(contexto, barraPx / CARTAO_MM)
                    // The factor is read back from CalibracaoRegua rather than taken from the
                    // division, so the ruler uses whatever that object returns after the write.
                    pxPorMm = CalibracaoRegua.pxPorMm(contexto, metricas)
                    calibrado = true
                }
                if (calibrado) AcaoTexto("Remover calibração", Cores.alertaClaro) {
                    // barraPx is not reset here, so the bar keeps its last slider position after
                    // removal.
                    CalibracaoRegua.apagar(contexto)
                    pxPorMm = CalibracaoRegua.pxPorMm(contexto, metricas)
                    calibrado = false
                }
            }
        }
        Ajuda(
            "Para que serve",
            "Mede objetos pequenos encostados na tela e acerta o gabarito da Área basal (Bitterlich), que " +
                "depende do tamanho real da tela. Película grossa ou capa na borda atrapalham a leitura.",
        )
    }
}
