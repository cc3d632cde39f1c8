/*
 * Shows a live back-camera preview, decodes QR codes on the device and displays the first text
 * found, with buttons to open it when it is an http or https link, share it, or clear it to read
 * another. A DisposableEffect keyed on the permission flag and the decoded text binds the preview
 * and analysis use cases only while permission is granted and nothing has been read, and unbinds
 * when it is disposed. Frames are analysed on a single background thread, and results are handed
 * back to the main thread, where only the first one is kept until "Ler outro" clears it.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.qrcode.LeitorDeQrCode
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Leitor de QR code: CameraX, tudo no telefone. Decodifica e mostra o conteúdo
 *  (→ abrir se for link, ou compartilhar). Não persiste nem vai para uma sessão. */
@Composable
fun TelaLeitorQrCode(voltar: () -> Unit) {
    val contexto = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val escopo = rememberCoroutineScope()
    // Remembered so the same view instance feeds both the AndroidView below and the surface
    // provider of every Preview built in the effect, across recompositions and rebinds.
    val previewView = remember {
        PreviewView(contexto).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // Holds the message of the last failed bind and is reset to null after a successful one; while
    // non-null, the overlay shows the camera-unavailable notice instead of the aiming hint.
    var erro by remember { mutableStateOf<String?>(null) }
    // While this holds text, the camera effect returns early, so the camera stays off until the
    // text is cleared again.
    var lido by remember { mutableStateOf<String?>(null) }
    // A single analysis thread, kept across recompositions and shut down only by the effect that
    // runs when the screen leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Estado da permissão da câmera; o preview só é montado depois que a câmera estiver liberada.
    var temPermissaoCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The grant result is written into an effect key, so granting permission restarts the camera
    // effect and binds the camera without leaving the screen.
    val pedirCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { temPermissaoCamera = it }

    // Any key change disposes the previous run, which unbinds, and then starts a new one. Setting
    // lido turns the camera off, and setting it back to null binds it again.
    DisposableEffect(lifecycleOwner, previewView, temPermissaoCamera, lido) {
        // The no-op dispose means nothing is bound or unbound when permission is missing or a
        // result is already on screen.
        if (!temPermissaoCamera || lido != null) return@DisposableEffect onDispose {}
        val futuro = ProcessCameraProvider.getInstance(contexto)
        var provedor: ProcessCameraProvider? = null
        // Trava para a saída da tela durante o bind assíncrono não religar a câmera após o unbind.
        var descartado = false
        // The listener runs on the main executor, so it and onDispose read and write descartado
        // and provedor on the same thread.
        futuro.addListener({
            try {
                val p = futuro.get()
                provedor = p
                if (descartado) {
                    // A tela saiu enquanto bindávamos: desliga a câmera em vez de religá-la.
                    runCatching { p.unbindAll() }
                    return@addListener
                }
                val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so
                // decoding works on the newest frame instead of a growing queue.
                val analise = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { ia ->
                        ia.setAnalyzer(executor, LeitorDeQrCode { texto ->
                            escopo.launch(Dispatchers.Main) { if (lido == null) lido = texto }
                        })
                    }
                // Clears use cases left by an earlier run before the new preview and analysis pair
                // is bound.
                p.unbindAll()
                // Tying the binding to lifecycleOwner also lets CameraX stop the camera when that
                // lifecycle stops.
                p.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analise)
                erro = null
            } catch (e: Throwable) {
                // Any failure from get or bindToLifecycle ends up here. When the exception has no
                // message, its class name is shown instead, so erro is never set back to null on a
                // failure.
                erro = e.message ?: e.javaClass.simpleName
            }
        }, ContextCompat.getMainExecutor(contexto))
        // If dispose runs before the future completes, provedor is still null and unbindAll is
        // skipped. The flag set here makes the listener unbind once it runs.
        onDispose {
            descartado = true
            // Desliga a câmera ao deixar a tela.
            runCatching { provedor?.unbindAll() }
        }
    }
    // Keyed on Unit so the executor is shut down only when the screen leaves composition, not on
    // each rebind.
    DisposableEffect(Unit) { onDispose { executor.shutdown() } }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Leitor de QR code", voltar)
        // Preview da câmera com guia de enquadramento, ancorado ao centro.
        Box(Modifier.fillMaxWidth().height(320.dp).background(Color.Black)) {
            if (temPermissaoCamera) {
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                Box(
                    Modifier.align(Alignment.Center).height(200.dp).fillMaxWidth().padding(horizontal = 40.dp)
                        .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
                )
                // A bind error takes priority over the aiming hint. Once text is read, neither
                // message is shown.
                if (erro != null) {
                    Text(
                        "Câmera indisponível: feche outros apps que usam a câmera e abra esta tela de novo.",
                        color = Color.White, fontSize = 13.5.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.align(Alignment.Center).padding(16.dp)
                    )
                } else if (lido == null) {
                    Text(
                        "Aponte para o QR code", color = Color.White.copy(alpha = 0.85f), fontSize = 14.5.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
                    )
                }
            } else {
                // Sem permissão: pede apenas quando o usuário toca (o diálogo do sistema só abre aqui).
                Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Este leitor precisa da câmera para decodificar o QR code.",
                        color = Color.White, fontSize = 14.5.sp, textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(12.dp))
                    BotaoLargo("Permitir câmera", true, onClick = { pedirCamera.launch(Manifest.permission.CAMERA) })
                }
            }
        }
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Copying the state into a local lets the smart cast to non-null hold inside the else
            // branch.
            val s = lido
            if (s == null) {
                Text(
                    "A leitura acontece sozinha, sem precisar tocar em nada — só manter o " +
                        "código dentro do quadro da câmera.",
                    color = Cores.textoFraco, fontSize = Tipos.corpoPequeno, textAlign = TextAlign.Center
                )
            } else {
                CartaoPainel {
                    Text("LIDO", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(s, color = Cores.texto, fontSize = 14.sp, lineHeight = 19.sp)
                }
                Spacer(Modifier.height(12.dp))
                if (s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true)) {
                    BotaoLargo("Abrir link", true, onClick = {
                        runCatching { contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s).normalizeScheme())) }
                    })
                    Spacer(Modifier.height(8.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Compartilhar", onClick = {
                            Exportador.compartilhar(contexto, emptyList(), "QR code — Chão Geo MG", s)
                        })
                    }
                    Box(Modifier.weight(1f)) {
                        // Clearing lido changes an effect key, so the camera is bound again for a
                        // new read.
                        BotaoLargo("Ler outro", onClick = { lido = null })
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Ajuda(
                "O que este leitor faz",
                "A decodificação do QR code acontece no próprio aparelho, sem internet — funciona em campo " +
                    "sem sinal. Só ABRIR um link lido precisa de conexão, como abrir qualquer link. O " +
                    "texto lido não vira arquivo nem entra em sessão nenhuma; se quiser guardar, use " +
                    "\"Compartilhar\"."
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
