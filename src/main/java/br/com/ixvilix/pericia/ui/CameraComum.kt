package br.com.ixvilix.pericia.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Peças de câmera que várias telas usam: tela ligada, rotação, visor, captura simples e
 * o aviso de deslocamento.
 */

/** Pedidos de tela ligada por view: a tela só apaga quando o último pedido sai ([LiberarTelaLigada]). */
internal val pedidosTelaLigada = mutableMapOf<View, Int>()

internal const val SEM_CAMERA = "Nenhuma câmera disponível neste aparelho."

/** Mantém a tela acesa enquanto quem chama estiver na composição. */
@Composable
fun ManterTelaLigada() {
    val view = LocalView.current
    DisposableEffect(view) {
        pedidosTelaLigada[view] = (pedidosTelaLigada[view] ?: 0) + 1
        view.keepScreenOn = true
        LiberarTelaLigada(view)
    }
}

/** Deixa a tela girar com o aparelho enquanto quem chama estiver na composição. */
@Composable
fun PermitirRotacaoLivre() = OrientacaoEnquantoAberta(ActivityInfo.SCREEN_ORIENTATION_SENSOR)

/** Fixa [orientacao] na atividade e, ao sair, devolve a que havia ([RestaurarOrientacao]). */
@Composable
internal fun OrientacaoEnquantoAberta(orientacao: Int) {
    val atividade = LocalContext.current.atividade()
    DisposableEffect(atividade) {
        val original = atividade?.requestedOrientation
        atividade?.requestedOrientation = orientacao
        RestaurarOrientacao(atividade, original)
    }
}

internal tailrec fun Context.atividade(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.atividade()
    else -> null
}

/**
 * Liga a câmera traseira aos [casos] no ciclo de vida de [dono] quando o CameraX fica pronto.
 * Sem câmera traseira, ou se o CameraX não iniciar ou a ligação falhar, [aoFalhar] recebe o motivo.
 */
internal fun ligarCameraTraseira(
    ctx: Context,
    dono: LifecycleOwner,
    descartado: Ref.BooleanRef,
    provedor: Ref.ObjectRef<ProcessCameraProvider?>,
    vararg casos: UseCase,
    aoFalhar: (String) -> Unit,
    aoLigar: (Camera) -> Unit = {},
) {
    val futuro = ProcessCameraProvider.getInstance(ctx)
    futuro.addListener({
        // A tela saiu antes do CameraX ficar pronto: nada a ligar.
        if (descartado.element) return@addListener
        runCatching {
            val p = futuro.get()
            provedor.element = p
            if (!p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) null
            else {
                p.unbindAll()
                p.bindToLifecycle(dono, CameraSelector.DEFAULT_BACK_CAMERA, *casos)
            }
        }.onSuccess { c -> if (c == null) aoFalhar(SEM_CAMERA) else aoLigar(c) }
            .onFailure { aoFalhar("Câmera indisponível: ${(it.cause ?: it).message ?: it.javaClass.simpleName}") }
    }, ContextCompat.getMainExecutor(ctx))
}

/** Só o visor da câmera traseira, sem captura (gabaritos sobre a imagem). */
@Composable
fun VisorCamera(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val dono = LocalLifecycleOwner.current
    val visor = remember { PreviewView(ctx) }
    var falha by remember { mutableStateOf<String?>(null) }
    DisposableEffect(dono) {
        val descartado = Ref.BooleanRef()
        val provedor = Ref.ObjectRef<ProcessCameraProvider?>()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(visor.surfaceProvider) }
        ligarCameraTraseira(ctx, dono, descartado, provedor, preview, aoFalhar = { falha = it })
        DescarteProvedorCamera(descartado, this, provedor)
    }
    Box(modifier.background(Color.Black)) {
        AndroidView({ visor }, Modifier.fillMaxSize())
        falha?.let { AvisoCamera(it, Modifier.align(Alignment.Center)) }
    }
}

@Composable
internal fun AvisoCamera(texto: String, modifier: Modifier = Modifier) {
    Text(
        texto,
        modifier.padding(24.dp).background(Cores.veuEscuro, CircleShape).padding(horizontal = 18.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = Tipos.corpoPequeno,
        textAlign = TextAlign.Center,
    )
}

/** O botão redondo do disparo. */
@Composable
internal fun BotaoDisparo(habilitado: Boolean, modifier: Modifier = Modifier, aoDisparar: () -> Unit) {
    Box(
        modifier.size(76.dp)
            .border(4.dp, Color.White, CircleShape)
            .padding(8.dp)
            .alpha(if (habilitado) 1f else 0.4f)
            .background(Color.White, CircleShape)
            .semantics { contentDescription = "Fotografar" }
            .clickable(enabled = habilitado, role = Role.Button, onClick = aoDisparar),
    )
}

/**
 * Captura simples de uma foto: visor, disparo e cancelar. A foto vai para [pastaSessao] (sem
 * pasta, o cache) como `rotulo_<instante>.jpg` e é entregue a [aoCapturar]. [fotoAnterior], a
 * foto anterior, aparece translúcida sobre o visor para alinhar o enquadramento; [faixa] fica
 * por cima de tudo.
 */
@Composable
fun CapturaFotoMinima(
    rotulo: String,
    aoCapturar: (File) -> Unit,
    aoFechar: () -> Unit,
    pastaSessao: File? = null,
    fotoAnterior: File? = null,
    faixa: (@Composable BoxScope.() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val dono = LocalLifecycleOwner.current
    val visor = remember { PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FIT_CENTER } }
    val captura = remember { ImageCapture.Builder().build() }
    val capturando = remember { mutableStateOf(false) }
    var pronta by remember { mutableStateOf(false) }
    var falha by remember { mutableStateOf<String?>(null) }
    val anterior by produceState<ImageBitmap?>(null, fotoAnterior) {
        value = fotoAnterior?.let { withContext(Dispatchers.IO) { decodificarImagemAnterior(it) } }
    }
    DisposableEffect(dono) {
        val descartado = Ref.BooleanRef()
        val provedor = Ref.ObjectRef<ProcessCameraProvider?>()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(visor.surfaceProvider) }
        ligarCameraTraseira(ctx, dono, descartado, provedor, preview, captura, aoFalhar = { falha = it }) { pronta = true }
        DescarteProvedorCamera(descartado, this, provedor)
    }
    BackHandler(onBack = aoFechar)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView({ visor }, Modifier.fillMaxSize())
        anterior?.let { Image(it, "Foto anterior", Modifier.fillMaxSize().alpha(0.35f), contentScale = ContentScale.Fit) }
        falha?.let { AvisoCamera(it, Modifier.align(Alignment.Center)) }
        faixa?.invoke(this)
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                Text("Cancelar", Modifier.clickable(onClick = aoFechar).padding(10.dp), color = Color.White, fontSize = Tipos.corpo)
            }
            BotaoDisparo(pronta && !capturando.value) {
                capturando.value = true
                val destino = File(pastaSessao ?: ctx.cacheDir, "${rotulo}_${System.currentTimeMillis()}.jpg")
                captura.takePicture(
                    ImageCapture.OutputFileOptions.Builder(destino).build(),
                    ContextCompat.getMainExecutor(ctx),
                    SalvarFotoCallback(aoCapturar, destino, capturando),
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Chama [acao] com a posição na primeira leitura e depois a cada [metros] andados. */
@Composable
fun AoAndar(vm: CapturaViewModel, metros: Double = 200.0, acao: (Double, Double) -> Unit) {
    val acaoAtual = rememberUpdatedState(acao)
    LaunchedEffect(vm, metros) {
        vm.estadoCampo.posicao.collect(ColetorPosicaoAoAndar(Ref.ObjectRef(), metros, acaoAtual))
    }
}
