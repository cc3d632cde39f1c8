/*
 * Builds the camera and photo settings screen: each caption and watermark setting is collected
 * from CapturaViewModel as state, and every control sends its change back through a view-model
 * setter, so the preview and the controls recompose from the same flows. PreviaFoto draws a sample
 * photo with the caption lines from Legenda.linhasPrevia. It scales text and margins from a 1080
 * px reference width down to the preview width, and it places the watermark through
 * Legenda.posicaoMarca. While a drag is in progress, a local finger position takes the place of
 * the stored one, and the position is saved to the view model only on release. SeletorCorFundo
 * draws the color swatches used for the caption background.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.AtributoLegenda
import br.com.ixvilix.pericia.captura.Legenda
import kotlin.math.abs
import kotlin.math.max

/**
 * Settings screen; each collected value is read once per recomposition and shared by the preview
 * and the controls below it.
 */
@Composable
fun TelaConfigCamera(vm: CapturaViewModel, voltar: () -> Unit) {
    val atributos by vm.atributosLegenda.collectAsState()
    val formato by vm.formatoCoordenada.collectAsState()
    val textoFixo by vm.textoFixoLegenda.collectAsState()
    val escala by vm.escalaLegenda.collectAsState()
    val opacidade by vm.opacidadeFaixaLegenda.collectAsState()
    val camadasNaFoto by vm.camadasNaFoto.collectAsState()
    val temMarca by vm.temMarcaDagua.collectAsState()

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Câmera e foto", voltar)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Keyed only on the inputs that change the text, so changing the scale or the opacity
            // reuses the same lines.
            val linhas = remember(atributos, formato, textoFixo, camadasNaFoto) {
                Legenda.linhasPrevia(atributos, formato, textoFixo, camadasNaFoto)
            }
            PreviaFoto(vm, linhas, escala, opacidade, temMarca)
            Text(
                "Prévia com um ponto de exemplo. Arraste o brasão ou logo com o dedo para escolher o lugar. A foto original, com o hash, nunca recebe a faixa nem a marca: elas vão numa cópia.",
                Modifier.padding(horizontal = 16.dp), color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp
            )

            Rotulo("O QUE APARECE NA FOTO")
            // One toggle per AtributoLegenda entry, in declaration order; a row shows as on when
            // its entry is in the collected set.
            for (a in AtributoLegenda.entries) {
                LinhaChave(
                    a.rotulo, descricaoAtributo(a), a in atributos
                ) { vm.alternarAtributoLegenda(a) }
            }

            FormatoCoordenadaConfig(vm)

            Rotulo("TEXTO FIXO NA FOTO")
            Column(Modifier.padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = textoFixo, onValueChange = { vm.definirTextoFixoLegenda(it) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Texto fixo") }
                )
                Text(
                    "Vai em toda foto, logo abaixo do nome da vistoria. Até 68 caracteres. Evite CPF e número de processo.",
                    Modifier.padding(top = 4.dp), color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp
                )
            }

            Rotulo("LETRA E FAIXA")
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Three fixed scale presets. A chip is selected when escala is within 0.01 of its
                // value, so a float like 0.8500001 still lights the first one, and any other value
                // selects none.
                for ((nome, valor) in listOf("Pequena" to 0.85f, "Média" to 1.00f, "Grande" to 1.20f)) {
                    ChipPilula(nome, abs(escala - valor) < 0.01f, Modifier.weight(1f)) {
                        vm.definirEscalaLegenda(valor)
                    }
                }
            }
            val estiloLegenda by vm.estiloLegenda.collectAsState()
            Text("Fundo", Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp),
                color = Cores.textoFraco, fontSize = 12.5.sp)
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                for (opt in br.com.ixvilix.pericia.captura.FundoLegenda.entries) {
                    ChipPilula(opt.rotulo, estiloLegenda.fundo == opt, Modifier.weight(1f)) {
                        // copy keeps the color and the other style fields, replacing only the
                        // background kind.
                        vm.definirEstiloLegenda(estiloLegenda.copy(fundo = opt))
                    }
                }
            }
            // With CONTORNO the preview draws white text with a shadow and no background, so a
            // background color has nothing to apply to.
            if (estiloLegenda.fundo != br.com.ixvilix.pericia.captura.FundoLegenda.CONTORNO) {
                SeletorCorFundo(estiloLegenda.corFundo,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    vm.definirEstiloLegenda(estiloLegenda.copy(corFundo = it))
                }
            }
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // toInt truncates, so 0.157 shows as 15%.
                Text("Opacidade do fundo: ${(opacidade * 100).toInt()}%", color = Cores.textoFraco, fontSize = 12.5.sp)
                // The lower bound of 0.15 keeps the slider from reaching a fully transparent
                // background.
                Slider(
                    value = opacidade, onValueChange = { vm.definirOpacidadeFaixaLegenda(it) },
                    valueRange = 0.15f..1.0f,
                    colors = SliderDefaults.colors(thumbColor = Cores.bom, activeTrackColor = Cores.bom)
                )
            }

            Rotulo("CAMADAS DO IDE-SISEMA NA FOTO")
            LinhaChave(
                "Gravar as camadas na foto",
                "Quando o ponto cai dentro ou perto de uma camada de restrição, a foto leva o nome dela, a identificação oficial do metadado no catálogo do IDE-Sisema e a data do dado. Desligado, isso fica só no registro e no laudo.",
                camadasNaFoto
            ) { vm.definirCamadasNaFoto(!camadasNaFoto) }

            Rotulo("MARCA D'ÁGUA (BRASÃO, LOGO)")
            MarcaDaguaConfig(vm)

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * An exhaustive when used as an expression, so a new AtributoLegenda entry will not compile until
 * it gets a description here.
 */
private fun descricaoAtributo(a: AtributoLegenda) = when (a) {
    AtributoLegenda.DATA -> "Dia e hora da captura."
    AtributoLegenda.COORDENADA -> "No formato escolhido abaixo, mais a UTM, em SIRGAS 2000."
    AtributoLegenda.PRECISAO -> "Margem de erro do GNSS no momento da foto."
    AtributoLegenda.ALTITUDE -> "Altitude do GNSS."
    AtributoLegenda.AZIMUTE -> "Para onde a câmera apontava."
    AtributoLegenda.ENDERECO -> "Endereço e município, quando o aparelho consegue."
}

/**
 * Prévia da foto com a faixa de legenda e a marca d'água. O logo pode ser
 * arrastado com o dedo.
 */
@Composable
private fun PreviaFoto(
    vm: CapturaViewModel,
    linhas: List<String>,
    escala: Float,
    opacidade: Float,
    temMarca: Boolean
) {
    val estiloLegenda by vm.estiloLegenda.collectAsState()
    val estilo by vm.estiloMarcaDagua.collectAsState()
    val posicao by vm.posicaoMarcaDagua.collectAsState()
    val opacidadeMarca by vm.opacidadeMarcaDagua.collectAsState()
    val versao by vm.versaoMarcaDagua.collectAsState()
    // When there is no watermark, logo is null and the whole watermark block below, including its
    // gesture handlers, is skipped.
    val logo = if (temMarca) previaMarcaDagua(versao) else null
    val densidade = LocalDensity.current
    // Finger position in preview pixels while a drag is running, and null otherwise; it survives
    // recompositions so the logo follows the finger.
    val arrasto = remember { mutableStateOf<Offset?>(null) }
    BoxWithConstraints(
        Modifier.padding(16.dp).fillMaxWidth().aspectRatio(4f / 3f)
            .background(Brush.verticalGradient(listOf(Color(0xFF9CC3DD), Color(0xFF6E9A6A), Color(0xFF7A6A4C))), RoundedCornerShape(12.dp))
    ) {
        val w = with(densidade) { maxWidth.toPx() }
        val h = with(densidade) { maxHeight.toPx() }
        // Height of the caption area for this line count and scale; it is used below as the lower
        // limit for the watermark.
        val faixa = Legenda.alturaFaixa(w, linhas.size, escala)
        val corFundo = Color(estiloLegenda.corFundo)
        // Text color comes from CoresFundo.corTexto for the chosen background, except for
        // CONTORNO, which always uses white.
        val corLetra = if (estiloLegenda.fundo ==
            br.com.ixvilix.pericia.captura.FundoLegenda.CONTORNO) Color.White else Color(br.com.ixvilix.pericia.captura.CoresFundo.corTexto(estiloLegenda.corFundo))
        // Mesma proporção da foto: 26 px de letra e 16 px de margem para 1080 px de largura.
        val tamanhoLetra = with(densidade) {
            (escala * (w * 26f / 1080f)).toSp()
        }
        // Line height is 1.35 times the font size. For example, w = 540 px and escala 1.2 give 26
        // × 0.5 × 1.2 = 15.6 px letters and 21.06 px lines.
        val alturaLinha = with(densidade) {
            (26f * w / 1080f * escala * 1.35f).toSp()
        }
        val sombra = if (estiloLegenda.fundo ==
            br.com.ixvilix.pericia.captura.FundoLegenda.CONTORNO)
            Shadow(Color.Black, Offset.Zero, 6f) else null
        // Same 1080 px reference: w = 540 gives an 8 px margin, used both as text padding and as
        // the watermark's edge gap.
        val margem = 16f * w / 1080f
        // FAIXA spans the full width and rounds only the bottom corners to match the preview box,
        // CAIXA wraps just the text with a 4 dp inset, and CONTORNO draws no background.
        Column(
            Modifier.align(Alignment.BottomStart)
                .then(when (estiloLegenda.fundo) {
                    br.com.ixvilix.pericia.captura.FundoLegenda.FAIXA ->
                        Modifier.fillMaxWidth().background(
                            corFundo.copy(alpha = opacidade), RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp))
                    br.com.ixvilix.pericia.captura.FundoLegenda.CAIXA ->
                        Modifier.padding(4.dp).background(
                            corFundo.copy(alpha = opacidade), RoundedCornerShape(6.dp))
                    br.com.ixvilix.pericia.captura.FundoLegenda.CONTORNO -> Modifier
                })
                .padding(horizontal = with(densidade) { margem.toDp() }, vertical = with(densidade) { margem.toDp() })
        ) {
            // The first line is bold; maxLines = 1 keeps each caption line to a single row instead
            // of wrapping.
            for ((i, linha) in linhas.withIndex()) {
                Text(
                    linha, color = corLetra, fontSize = tamanhoLetra, maxLines = 1,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                    lineHeight = alturaLinha,
                    style = androidx.compose.ui.text.TextStyle(shadow = sombra)
                )
            }
        }
        if (logo != null) {
            // The logo's longer side is scaled to lado. For example, w = 600 and tamanho 0.2 give
            // lado 120, so a 400×200 logo gets fator 0.3 and becomes 120×60.
            val lado = estilo.tamanho * w
            val fator = lado / max(logo.width, logo.height)
            val lw = logo.width * fator
            val lh = logo.height * fator
            // Padding around the logo when a background shape is drawn: 8% of lado, so 9.6 px per
            // side makes the 120×60 example a 139.2×79.2 box.
            val folga = if (estilo.fundo == br.com.ixvilix.pericia.captura.FundoMarcaDagua.NENHUM)
                0f else lado * 0.08f
            // The mark is kept above the caption area while dragging, when a custom x and y are
            // stored, or when the preset is a bottom one; otherwise it may use the full height.
            val limite = if (arrasto.value != null || (estilo.x != null && estilo.y != null) ||
                posicao.name.startsWith("INFERIOR")) h - faixa else h
            // During a drag, the finger position divided by the preview size replaces the stored
            // fractions. Once the drag ends, the stored estilo.x and estilo.y are used again.
            val (ex, ey) = Legenda.posicaoMarca(
                w, h, lw + folga * 2f, lh + folga * 2f, margem, limite, posicao,
                arrasto.value?.let { it.x / w } ?: estilo.x,
                arrasto.value?.let { it.y / h } ?: estilo.y
            )
            // The same shape is used for the background fill and for the white outline shown while
            // dragging.
            val formaFundo = when (estilo.fundo) {
                br.com.ixvilix.pericia.captura.FundoMarcaDagua.CIRCULO -> CircleShape
                // Corner radius is twice the padding, so it grows with the logo size.
                br.com.ixvilix.pericia.captura.FundoMarcaDagua.ARREDONDADO ->
                    RoundedCornerShape(with(densidade) { (folga * 2f).toDp() })
                else -> RectangleShape
            }
            // alpha comes after the size and before the background, so the opacity fades both the
            // background shape and the image.
            Box(
                Modifier
                    .offset { IntOffset(ex.toInt(), ey.toInt()) }
                    .size(
                        width = with(densidade) { (lw + folga * 2f).toDp() },
                        height = with(densidade) { (lh + folga * 2f).toDp() }
                    )
                    .alpha(opacidadeMarca)
                    .then(if (estilo.fundo == br.com.ixvilix.pericia.captura.FundoMarcaDagua.NENHUM) Modifier
                        else Modifier.background(Color(estilo.corFundo), formaFundo))
                    .then(if (arrasto.value != null) Modifier.border(1.5.dp, Color.White, formaFundo) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // The image keeps its scaled size and is centered inside the padded box, so the
                // padding shows evenly on every side.
                Image(
                    logo, "Marca d'água",
                    Modifier.size(width = with(densidade) { lw.toDp() }, height = with(densidade) { lh.toDp() })
                )
            }
            // The gesture layer covers the whole preview on top of the logo, so a drag can start
            // anywhere. Because pointerInput is keyed on Unit, the handlers are installed only
            // once. For that reason they read vm.estiloMarcaDagua.value directly rather than the
            // estilo captured at the first composition.
            Box(Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Dois toques devolvem a marca à posição escolhida na lista.
                    detectTapGestures(onDoubleTap = {
                        vm.definirEstiloMarcaDagua(vm.estiloMarcaDagua.value.copy(x = null, y = null))
                    })
                }
                .pointerInput(Unit) {
                    // Ao soltar, grava a posição como fração da largura e da altura.
                    detectDragGestures(
                        onDragStart = { arrasto.value = it },
                        onDragEnd = {
                            arrasto.value?.let { fim ->
                                vm.definirEstiloMarcaDagua(
                                    vm.estiloMarcaDagua.value.copy(x = fim.x / size.width, y = fim.y / size.height)
                                )
                            }
                            arrasto.value = null
                        },
                        onDragCancel = { arrasto.value = null },
                        onDrag = { change, delta ->
                            change.consume()
                            arrasto.value = (arrasto.value ?: change.position) + delta
                        }
                    )
                })
        }
    }
}

/**
 * Circular swatches, one per entry in CoresFundo.opcoes. A swatch is selected when its color Int
 * equals atual, so a value that matches no entry leaves every swatch plain.
 */
@Composable
fun SeletorCorFundo(atual: Int, modifier: Modifier = Modifier, aoEscolher: (Int) -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Only the color of each pair is used here; the first element is ignored.
        for ((_, cor) in br.com.ixvilix.pericia.captura.CoresFundo.opcoes) {
            // Padding is applied before the background, so the colored disc sits 4 dp inside the
            // border ring, and the selected swatch gets a thicker ring in the highlight color.
            val sel = cor == atual
            Box(
                Modifier.size(30.dp)
                    .border(if (sel) 3.dp else 1.dp,
                        if (sel) Cores.bom else Cores.linha, CircleShape)
                    .padding(4.dp)
                    .background(Color(cor), CircleShape)
                    .clickable { aoEscolher(cor) }
            )
        }
    }
}
