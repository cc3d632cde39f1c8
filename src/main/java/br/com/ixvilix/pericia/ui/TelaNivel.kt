/*
 * Shows an electronic level. It reads pitch and roll from the view model's orientation flow, draws
 * the bubble, and labels the device as level only when both axes are under half a degree. While
 * either angle is null it shows a waiting message instead of the status and the numbers. Below the
 * readout are the level calibration control and a button that opens the clinometer.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

/** Nível eletrônico: a bolha com a arfagem e a rolagem (viés da calibração descontado). */
@Composable
fun TelaNivel(vm: CapturaViewModel, voltar: () -> Unit, aoAbrirClinometro: () -> Unit) {
    ManterTelaLigada()
    // collectAsState recomposes the screen on every new orientation value, so the bubble and the
    // text follow the sensor live.
    val orientacao by vm.estadoCampo.orientacao.collectAsState()
    val arfagem = orientacao.arfagemGraus
    val rolagem = orientacao.rolagemGraus
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Nível", voltar)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bubble gets the angles before the null check, so it is drawn even while the
            // sensor has not reported yet.
            NivelBolha(arfagem, rolagem, Modifier.padding(16.dp))
            // Status and numbers need both angles, because a single missing axis cannot decide
            // whether the surface is level.
            if (arfagem != null && rolagem != null) {
                // abs makes a tilt either way count, and the test is strict on each axis: pitch
                // 0.4 and roll -0.49 is level, while exactly 0.5 on either axis is not.
                val nivelado = abs(arfagem) < 0.5f && abs(rolagem) < 0.5f
                Text(
                    if (nivelado) "Nivelado" else "Fora de nível",
                    color = if (nivelado) Cores.bomClaro else Cores.atencaoClaro,
                    fontSize = 28.sp, fontWeight = FontWeight.Bold,
                )
                // %+ always prints a sign and the pt-BR locale uses a decimal comma, so pitch -0.3
                // and roll 2.0 read "frente/trás -0,3° · lados +2,0°".
                Mono("frente/trás %+.1f° · lados %+.1f°".format(pt, arfagem, rolagem), Cores.texto, 16)
            } else {
                Text("Aguardando o sensor de orientação…", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CalibracaoNivel(vm)
                BotaoLargo("Clinômetro", secundario = true, onClick = aoAbrirClinometro)
            }
        }
        Ajuda(
            "Como usar",
            "Deite o celular na superfície: a bolha fica no centro quando ela está nivelada (menos de " +
                "0,5° nos dois eixos). Calibre numa superfície firme antes de um nivelamento de precisão.",
        )
    }
}
