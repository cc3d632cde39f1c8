package br.com.ixvilix.pericia.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.Calibracao
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/** Vibrômetro: a aceleração do acelerômetro sem a gravidade, em m/s², com tara e fator de calibração. */
@Composable
fun TelaVibrometro(vm: CapturaViewModel, voltar: () -> Unit) {
    // Shows vibration from the accelerometer. Each sensor event becomes the absolute gap between
    // the acceleration magnitude and standard gravity, kept raw in a window of the last 80
    // readings. Display values are derived from that raw window with the stored tara and fator
    // through Calibracao: the current reading, an RMS of the last 16 readings and the peak of the
    // whole window. The calibration dialog receives the mean raw reading. After a calibration is
    // saved or removed, cal is reloaded, so every value is recomputed with it.
    ManterTelaLigada()
    val contexto = LocalContext.current
    // Reloaded after each save or removal. Readings stay raw, so a new calibration applies to the
    // whole window at once.
    var cal by remember { mutableStateOf(Calibracao.vibracao(contexto)) }
    // As leituras brutas dos últimos ~5 s (SENSOR_DELAY_UI, uns 16 por segundo).
    var brutas by remember { mutableStateOf(emptyList<Double>()) }
    var semSensor by remember { mutableStateOf(false) }
    var calibrando by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // A missing service or a device without an accelerometer leaves sensor null, which only
        // sets semSensor.
        val sm = contexto.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val ouvinte = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val (x, y, z) = e.values
                // O módulo menos a gravidade padrão: parado, sobra só o ruído (que a tara tira).
                val a = abs(sqrt((x * x + y * y + z * z).toDouble()) - SensorManager.GRAVITY_EARTH)
                // At the rate noted above, 80 readings make the roughly 5 s window.
                brutas = (brutas + a).takeLast(80)
            }
            override fun onAccuracyChanged(s: Sensor?, precisao: Int) = Unit
        }
        semSensor = sensor == null
        if (sensor != null) sm?.registerListener(ouvinte, sensor, SensorManager.SENSOR_DELAY_UI)
        // Keyed on Unit: the listener is registered once and unregistered when the screen leaves.
        onDispose { sm?.unregisterListener(ouvinte) }
    }
    val atual = brutas.lastOrNull()?.let { Calibracao.vibracaoCalibrada(it, cal.tara, cal.fator) }
    // 16 readings are about one second. The RMS is the square root of the mean square, so 0.3 and
    // 0.4 give √0.125 ≈ 0.354.
    val calibradas = brutas.takeLast(16).map { Calibracao.vibracaoCalibrada(it, cal.tara, cal.fator) }
    val rms = if (calibradas.isEmpty()) null else sqrt(calibradas.sumOf { it * it } / calibradas.size)
    // Peak over the whole window, with each reading calibrated before comparing.
    val pico = brutas.maxOfOrNull { Calibracao.vibracaoCalibrada(it, cal.tara, cal.fator) }
    val pt = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Vibrômetro", voltar)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The gauge spans 0 to 5 m/s². The colour switches to attention when the RMS
                // exceeds 1.0, and a missing RMS counts as 0 for the colour.
                MedidorSemicircular(rms?.toFloat(), 0f, 5f, if ((rms ?: 0.0) > 1.0) Cores.atencaoClaro else Cores.bomClaro)
                Text(rms?.let { "%.3f m/s²".format(pt, it) } ?: "—", color = Cores.texto, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                Text("valor eficaz do último segundo", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                if (atual != null && pico != null) Mono("agora %.3f · pico %.3f m/s²".format(pt, atual, pico), Cores.texto)
                if (semSensor) Text("Este aparelho não tem acelerômetro.", color = Cores.alertaClaro, fontSize = Tipos.corpoPequeno)
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CartaoCalibracao(
                    Calibracao.descricaoVibracao(cal), cal.em != null,
                    aoCalibrar = { calibrando = true },
                    aoRemover = { Calibracao.apagarVibracao(contexto); cal = Calibracao.vibracao(contexto) },
                )
            }
            Ajuda(
                "O que esta leitura é",
                "Aceleração do acelerômetro do celular apoiado na superfície, sem filtro de frequência nem " +
                    "ponderação: serve para comparar antes e depois e achar a fonte. Não substitui o " +
                    "vibrômetro com acelerômetro de referência das normas de vibração em edificações.",
            )
        }
    }
    if (calibrando) {
        // The dialog gets the mean of the raw window, or null before any reading. The third
        // argument only closes it; the last one saves tara and fator and reloads cal.
        DialogoCalibracaoVibracao(if (brutas.isEmpty()) null else brutas.average(), cal, { calibrando = false }) { tara, fator ->
            Calibracao.gravarVibracao(contexto, tara, fator)
            cal = Calibracao.vibracao(contexto)
            calibrando = false
        }
    }
}
