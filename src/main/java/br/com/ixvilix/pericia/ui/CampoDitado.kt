/*
 * Provides a Compose text field whose trailing microphone button lets the user dictate text
 * through Transcricao, plus a small microphone icon drawn on a Canvas. A tap on the button either
 * stops an ongoing dictation or checks the RECORD_AUDIO permission, asking for it through an
 * activity-result launcher if it is missing. Once allowed, comecar starts Transcricao with two
 * callbacks: one appends the speech to the text, and one shows a message. The ditando and erro
 * states are shared by the button background, the icon colour, the label and the error styling.
 * The transcriber is stopped when the field leaves the composition.
 */
package br.com.ixvilix.pericia.ui

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.ixvilix.pericia.captura.Transcricao

/**
 * Campo de texto (mesma aparência do [OutlinedTextField]) com um botão de microfone para ditar
 * via [Transcricao]. O texto reconhecido é acrescentado ao final do que já está no campo. O botão
 * some quando o dispositivo não tem suporte.
 */
@Composable
fun CampoComVoz(
    valor: String,
    aoMudar: (String) -> Unit,
    rotulo: String,
    modifier: Modifier = Modifier,
    minLinhas: Int = 1,
) {
    val context = LocalContext.current
    // Keyed on context, so the same Transcricao instance survives recompositions and is recreated
    // only if the context changes.
    val transcritor = remember(context) { Transcricao(context) }
    val ditando = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    // snapshot confiável do valor atual para decidir onde anexar a fala ditada
    val valorAtual = rememberUpdatedState(valor)
    // Holding the callback as updated state means transcriber callbacks that outlive a
    // recomposition still call the latest aoMudar.
    val mudar = rememberUpdatedState(aoMudar)

    // The base text is captured once per start, so every result is joined to that same base. For
    // example, with base "Casa  " and speech "azul" the field becomes "Casa azul"; with an empty
    // base it becomes just "azul".
    fun comecar() {
        val base = valorAtual.value.trimEnd()
        erro.value = null
        ditando.value = true
        transcritor.iniciar(
            { fala ->
                mudar.value(if (base.isEmpty()) fala else "$base $fala")
            },
            { msg -> erro.value = msg; ditando.value = false }
        )
    }

    // Keyed on Unit, so it is registered once and stops any dictation when the field is disposed.
    DisposableEffect(Unit) {
        onDispose { transcritor.parar() }
    }

    // If permission is granted, dictation starts at once; if it is denied, the label shows the
    // error and the field is marked as an error.
    val pedirMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) comecar() else erro.value = "Sem permissão de microfone."
    }

    OutlinedTextField(
        value = valor,
        onValueChange = aoMudar,
        modifier = modifier,
        label = { Text(erro.value ?: rotulo) },
        minLines = minLinhas,
        isError = erro.value != null,
        trailingIcon = if (transcritor.disponivel()) {
            {
                // destaque visual quando ditando
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            if (ditando.value) Cores.alerta else Color.Transparent,
                            CircleShape
                        )
                        .clickable {
                            // The same button toggles dictation: while dictating, a tap only stops
                            // it and clears the flag.
                            if (ditando.value) {
                                transcritor.parar(); ditando.value = false
                            } else {
                                // The permission is checked again on every tap, so the request
                                // dialog appears only while the permission is not granted.
                                val permitido = ContextCompat.checkSelfPermission(
                                    context, android.Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                                if (permitido) comecar() else pedirMic.launch(android.Manifest.permission.RECORD_AUDIO)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is white on the alert background while dictating, and uses the
                    // normal colour otherwise.
                    Microfone(if (ditando.value) Color.White else Cores.bomClaro)
                }
            }
        } else null,
    )
}

/**
 * Every coordinate is a fraction of the canvas size, so the icon scales with it. At 22dp the
 * stroke is 0.09 × 22 ≈ 2dp.
 */
@Composable
private fun Microfone(cor: Color) {
    Canvas(Modifier.size(22.dp)) {
        val w = size.width; val h = size.height
        val traço = w * 0.09f
        // cápsula do microfone
        drawRoundRect(
            color = cor,
            topLeft = Offset(w * 0.35f, h * 0.08f),
            size = Size(w * 0.30f, h * 0.50f),
            cornerRadius = CornerRadius(w * 0.15f, w * 0.15f)
        )
        // suporte (arco)
        drawArc(
            color = cor, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(w * 0.22f, h * 0.30f), size = Size(w * 0.56f, h * 0.46f),
            style = Stroke(width = traço)
        )
        // haste
        drawLine(cor, Offset(w / 2f, h * 0.76f), Offset(w / 2f, h * 0.92f), strokeWidth = traço)
        // base
        drawLine(cor, Offset(w * 0.34f, h * 0.92f), Offset(w * 0.66f, h * 0.92f), strokeWidth = traço)
    }
}
