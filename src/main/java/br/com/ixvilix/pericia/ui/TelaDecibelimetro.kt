/*
 * Measures the microphone level, corrected by a stored calibration, and compares a 5-second Leq
 * with the noise limit for the chosen area and period. permissaoMicrofone supplies the permission
 * flag and the action that requests it; without permission the screen only asks for it. The meter
 * starts once permission exists and restarts whenever the calibration changes. Its level flow
 * feeds the needle and a rolling window of readings, and the Leq, verdict and colour come from
 * that window. The calibration dialog gets the Leq with the current adjustment removed, and saving
 * rereads the calibration, which restarts the meter.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import br.com.ixvilix.pericia.captura.AreaRuido
import br.com.ixvilix.pericia.captura.Calibracao
import br.com.ixvilix.pericia.captura.LimitesRuido
import br.com.ixvilix.pericia.captura.NivelSonoro
import br.com.ixvilix.pericia.medicoes.SerieRuido
import java.util.Locale

/**
 * Permissão do microfone, que nenhum Recurso cobre: a tela pede ela mesma, no toque, como o leitor
 * de QR code faz com a câmera. Devolve se já há permissão e a ação que a pede.
 */
@Composable
internal fun permissaoMicrofone(): Pair<Boolean, () -> Unit> {
    val contexto = LocalContext.current
    // The permission is checked once, on first composition. After that only the launcher's result
    // changes it, and the change recomposes the caller.
    var tem by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(contexto, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The launcher has to be registered during composition, so it is created here and the returned
    // action only launches it.
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { tem = it }
    return tem to { pedir.launch(Manifest.permission.RECORD_AUDIO) }
}

/** Sem permissão do microfone: diz por quê e pede no toque. */
@Composable
internal fun PedirMicrofone(pedir: () -> Unit) {
    Vazio("Microfone", "A medição usa o microfone do celular, e o Android pede a sua permissão.", "Permitir microfone", pedir)
}

/** Decibelímetro: o nível do microfone, calibrado, contra o limite da NBR 10151 da área e do período. */
@Composable
fun TelaDecibelimetro(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    ManterTelaLigada()
    val contexto = LocalContext.current
    val (temMicrofone, pedir) = permissaoMicrofone()
    // Kept in state because saving or removing a calibration reassigns it, and the effect below is
    // keyed on it.
    var cal by remember { mutableStateOf(Calibracao.som(contexto)) }
    val medidor = remember { NivelSonoro(contexto) }
    var falha by remember { mutableStateOf<String?>(null) }
    // O ajuste é lido ao iniciar: calibrar de novo reinicia o medidor.
    DisposableEffect(temMicrofone, cal) {
        // This reruns when permission is granted or cal changes. Whatever text iniciar returns is
        // kept in falha and shown in red under the reading.
        if (temMicrofone) falha = medidor.iniciar()
        // The effect's cleanup comes from MedidorSonoroDispose. Compose runs it before each
        // restart and when the screen leaves.
        MedidorSonoroDispose(medidor)
    }
    val nivel by medidor.nivelDb.collectAsState()
    // As leituras dos últimos 5 s (uma a cada 100 ms) dão o Leq curto e a média da calibração.
    var ultimas by remember { mutableStateOf(emptyList<Double>()) }
    // Keyed on the remembered meter, so this collector starts once. Null readings are skipped, and
    // takeLast(50) keeps only the newest 50 values.
    LaunchedEffect(medidor) { medidor.nivelDb.collect { v -> if (v != null) ultimas = (ultimas + v).takeLast(50) } }
    val leq = SerieRuido.leq(ultimas)
    var area by rememberSaveable { mutableStateOf(AreaRuido.MISTA_RESIDENCIAL) }
    // The period starts at whatever LimitesRuido.noturno() gives. Once the user picks one,
    // rememberSaveable keeps it across rotation.
    var noturno by rememberSaveable { mutableStateOf(LimitesRuido.noturno()) }
    var calibrando by remember { mutableStateOf(false) }
    val limite = area.limite(noturno)
    // While leq is null, situacao is null too: the colour falls back to textoFraco and the card
    // reads "Medindo…".
    val situacao = leq?.let { LimitesRuido.situacao(it, limite) }
    val cor = when (situacao) {
        LimitesRuido.Situacao.ACIMA -> Cores.alertaClaro
        LimitesRuido.Situacao.NO_LIMITE -> Cores.atencaoClaro
        LimitesRuido.Situacao.ABAIXO -> Cores.bomClaro
        null -> Cores.textoFraco
    }
    // pt-BR uses a decimal comma, so 54.26 shows as "54,3 dB".
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Decibelímetro", aoVoltar)
        if (!temMicrofone) {
            PedirMicrofone(pedir)
            // Only the header and the request show. The state and effects above still run, but the
            // meter starts only when temMicrofone is true.
            return@Column
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The gauge spans 20 to 100 dB; with no reading, null is passed instead of a
                // level.
                MedidorSemicircular(nivel?.toFloat(), 20f, 100f, cor)
                Text(nivel?.let { "%.1f dB".format(pt, it) } ?: "—", color = Cores.texto, fontSize = 52.sp, fontWeight = FontWeight.Bold)
                leq?.let { Text("Leq dos últimos 5 s: %.1f dB".format(pt, it), color = Cores.textoFraco, fontSize = Tipos.corpo) }
                falha?.let { Text(it, color = Cores.alertaClaro, fontSize = Tipos.corpoPequeno) }
            }
            Rotulo("Área")
            Column(Modifier.padding(horizontal = 16.dp)) {
                AreaRuido.entries.forEach { a -> ChipPilula(a.rotulo, a == area, Modifier.fillMaxWidth()) { area = a } }
            }
            Rotulo("Período")
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipPilula("Diurno", !noturno) { noturno = false }
                ChipPilula("Noturno", noturno) { noturno = true }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CartaoResultado(
                    "Limite: %d dB(A) %s".format(limite, if (noturno) "noturno" else "diurno"),
                    when (situacao) {
                        LimitesRuido.Situacao.ACIMA -> "Acima do limite"
                        LimitesRuido.Situacao.NO_LIMITE -> "No limite"
                        LimitesRuido.Situacao.ABAIXO -> "Abaixo do limite"
                        null -> "Medindo…"
                    },
                    LimitesRuido.FONTE, cor,
                )
                // Removing deletes the stored adjustment and rereads cal, which restarts the meter
                // without an adjustment.
                CartaoCalibracao(
                    Calibracao.descricaoSom(cal), cal.em != null,
                    aoCalibrar = { calibrando = true },
                    aoRemover = { Calibracao.apagarSom(contexto); cal = Calibracao.som(contexto) },
                )
            }
            Ajuda(
                "O que esta leitura é",
                "Nível eficaz do microfone, sem ponderação A e sem a classe de um medidor IEC 61672: é " +
                    "triagem de campo. Para laudo, a NBR 10151:2019 pede medidor classe 1 ou 2 calibrado, com " +
                    "o LAeq do tempo de integração; use a Série de ruído para os pontos e períodos.",
            )
        }
    }
    if (calibrando) {
        // O medidor já soma o ajuste em vigor: a média bruta o tira de volta.
        DialogoCalibracaoSom(leq?.let { it - cal.ajusteDb }, cal.ajusteDb, { calibrando = false }) { ajuste, como ->
            Calibracao.gravarSom(contexto, ajuste, como)
            // Rereading cal restarts the meter with the new adjustment. Example of the value
            // passed in: a Leq of 62.0 dB under a +3.0 dB adjustment reaches the dialog as 59.0
            // dB; with no readings yet it gets null.
            cal = Calibracao.som(contexto)
            calibrando = false
        }
    }
}
