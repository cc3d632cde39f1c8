/*
 * Shared Compose building blocks for the enquadramento screens, all coloured from Cores so the
 * light or dark palette is applied in one place. Most are stateless and report taps through
 * lambdas to the caller, who owns the state. Recolhivel is the exception and keeps its own open or
 * closed state. Cabecalho registers itself with the tool info from localInfoFerramenta while it is
 * on screen. Rotulo and Cartao share the 16 dp side margin so block titles line up with cards.
 * abrirLink is the only non-composable helper and reports a missing browser through
 * SimulacaoViewModel's message.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.ui.BotaoInfo
import br.com.ixvilix.pericia.ui.localInfoFerramenta

/*
 * Componentes das telas do enquadramento, na paleta própria do pacote ([Cores], clara ou escura).
 */

/**
 * Cabeçalho: "‹" (quando há [voltar]), título e subtítulo. Dentro de uma ferramenta mostra o ⓘ
 * dela, como o cabeçalho comum do app.
 */
@Composable
fun Cabecalho(titulo: String, subtitulo: String? = null, voltar: (() -> Unit)? = null) {
    // Null outside a tool; then neither the flag nor the ⓘ button appears.
    val info = localInfoFerramenta.current
    if (info != null) {
        // Keyed on info: the flag is set while this header is in the composition and cleared on
        // dispose, so it is true only while a Cabecalho with this info is shown. A new info object
        // disposes the old effect first.
        DisposableEffect(info) {
            info.mostradoNoCabecalho = true
            onDispose { info.mostradoNoCabecalho = false }
        }
    }
    Row(
        Modifier.fillMaxWidth().background(Cores.fundo).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow is plain text made clickable with an accessibility label, padded to give
        // a larger touch area.
        if (voltar != null) {
            Text(
                "‹",
                Modifier.clickable(onClickLabel = "Voltar", onClick = voltar).padding(10.dp),
                color = Cores.texto,
                fontSize = 26.sp,
            )
        } else {
            // Without a back arrow, a fixed gap keeps the title off the screen edge.
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives the texts all the space left by the arrow and the info button, so long
        // titles are ellipsized instead of pushing the button off screen.
        Column(Modifier.weight(1f)) {
            Text(
                titulo, color = Cores.texto, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle may wrap to two lines before it is cut.
            if (subtitulo != null) {
                Text(subtitulo, color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (info != null) BotaoInfo(info)
    }
}

/** Título de bloco, com a margem lateral de 16 dp. */
@Composable
fun Rotulo(texto: String) {
    // This padding is the outer margin; its 16 dp sides match Cartao.
    Text(
        texto,
        Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        color = Cores.textoFraco,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
    )
}

/** Texto monoespaçado (códigos, coordenadas); [sp] é o tamanho. */
@Composable
fun Mono(texto: String, color: Color = Cores.textoFraco, sp: Int = 12) {
    // Line height scales with the size: at the default 12 sp it is 16.2 sp.
    Text(texto, color = color, fontSize = sp.sp, fontFamily = FontFamily.Monospace, lineHeight = (sp * 1.35f).sp)
}

/** Cartão de superfície com a margem lateral de 16 dp, o mesmo recuo de [Rotulo]. */
@Composable
fun Cartao(conteudo: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: the first padding is margin outside the card, background and border
    // then draw the rounded surface, and the last 14 dp padding is inside it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(Cores.superficie, RoundedCornerShape(10.dp))
            .border(1.dp, Cores.linha, RoundedCornerShape(10.dp))
            .padding(14.dp),
        content = conteudo,
    )
}

/** Linha de dado: rótulo à esquerda, valor à direita. */
@Composable
fun LinhaDado(rotulo: String, valor: String) {
    // Top alignment keeps a multi-line value aligned with the first line of its label.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The weights split the row 40/60 between label and value, whatever their lengths.
        Text(rotulo, Modifier.weight(0.4f), color = Cores.textoFraco, fontSize = 13.5.sp)
        Text(valor, Modifier.weight(0.6f), color = Cores.texto, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** Aviso em faixa colorida conforme o [tipo]. */
@Composable
fun Aviso(texto: String, tipo: TipoAviso = TipoAviso.INFO) {
    // Each type maps to a pale background and a stronger text colour of the same family.
    val (fundo, cor) = when (tipo) {
        TipoAviso.INFO -> Cores.acentoClaro to Cores.acento
        TipoAviso.ATENCAO -> Cores.atencaoClaro to Cores.atencao
        TipoAviso.ALERTA -> Cores.alertaClaro to Cores.alerta
    }
    // The vertical padding before background spaces consecutive notices apart; the 12 dp after it
    // lies inside the coloured band.
    Text(
        texto,
        Modifier.fillMaxWidth().padding(vertical = 6.dp).background(fundo, RoundedCornerShape(6.dp)).padding(12.dp),
        color = cor,
        fontSize = 13.5.sp,
        lineHeight = 19.sp,
    )
}

/** Botão de largura total; desabilitado ([ativo] false) ignora o toque. */
@Composable
fun Botao(titulo: String, primario: Boolean = false, ativo: Boolean = true, onClick: () -> Unit) {
    // One shape shared by background and border so their corners match.
    val forma = RoundedCornerShape(10.dp)
    // Only an active primary button drops the border; every other state is outlined. clickable is
    // disabled together with ativo, so taps are ignored.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .background(
                when {
                    // Disabled wins over primario: a disabled primary button looks like any other
                    // disabled one.
                    !ativo -> Cores.linha
                    primario -> Cores.acentoSolido
                    else -> Cores.superficie
                },
                forma,
            )
            .then(if (primario && ativo) Modifier else Modifier.border(1.dp, Cores.linha, forma))
            .clickable(enabled = ativo, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            titulo,
            color = when {
                // Text colour follows the same precedence as the background: disabled first, then
                // white on the solid accent, then normal text.
                !ativo -> Cores.textoFraco
                primario -> Color.White
                else -> Cores.texto
            },
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Aba ou filtro em pílula; com [demarcar], um filtro que liga e desliga e mostra "✓" quando ligado. */
@Composable
fun Chip(rotulo: String, ativo: Boolean, demarcar: Boolean = false, onClick: () -> Unit) {
    val forma = RoundedCornerShape(16.dp)
    // Three looks: a selected tab (no demarcar) is solid accent with white text; a selected toggle
    // (demarcar) keeps the surface with accent text, accent border and a leading check; anything
    // unselected is surface with the line border. The outer 4 dp padding sits outside the pill and
    // spaces chips apart.
    Text(
        (if (demarcar && ativo) "✓ " else "") + rotulo,
        color = if (ativo && !demarcar) Color.White else if (ativo) Cores.acento else Cores.texto,
        fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(4.dp)
            .background(if (ativo && !demarcar) Cores.acentoSolido else Cores.superficie, forma)
            .border(1.dp, if (ativo) Cores.acento else Cores.linha, forma)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** Família monoespaçada dos códigos. */
val MONO: FontFamily = FontFamily.Monospace

/** Marca a composição como "dentro do enquadramento". */
val LocalNoEnquadramento = androidx.compose.runtime.compositionLocalOf { false }

/** Códigos da DN 217 mais procurados, na ordem da lista do início. */
val CODIGOS_MAIS_PROCURADOS: List<String> = listOf("G-01-03-1", "G-02-07-0", "A-03-01-8", "A-02-07-0", "E-03-06-9")

/** Texto de erro, em vermelho. */
@Composable
fun Erro(texto: String) = Aviso(texto, TipoAviso.ALERTA)

/** Etapa esperando a base: cabeçalho e "Carregando…" ou o erro. */
@Composable
fun Carregando(titulo: String, voltar: () -> Unit, erro: String? = null) {
    Column(Modifier.fillMaxWidth().background(Cores.fundo)) {
        Cabecalho(titulo, voltar = voltar)
        Box(Modifier.padding(16.dp)) {
            // The error, when given, replaces the loading text.
            if (erro != null) Erro(erro) else Text("Carregando base de dados…", color = Cores.textoFraco, fontSize = 14.sp)
        }
    }
}

/** Rodapé das listas: o limite da simulação. */
@Composable
fun Rodape() {
    Text(
        "Simulação pela DN COPAM 217/2017. Não substitui a análise do órgão ambiental.",
        Modifier.fillMaxWidth().padding(16.dp), color = Cores.textoMuted, fontSize = 12.sp, lineHeight = 16.sp,
    )
}

/** Bloco recolhível: título e resumo; o toque abre o [conteudo] num [Cartao]. */
@Composable
fun Recolhivel(titulo: String, resumo: String, emDestaque: Boolean = false, conteudo: @Composable ColumnScope.() -> Unit) {
    // Saved across configuration changes and process recreation. titulo is an input, so a
    // different title starts fresh from emDestaque, which both opens highlighted blocks at first
    // and colours their title.
    var aberto by androidx.compose.runtime.saveable.rememberSaveable(titulo) { androidx.compose.runtime.mutableStateOf(emDestaque) }
    // The whole header area toggles the block.
    Column(Modifier.fillMaxWidth().clickable { aberto = !aberto }.padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The arrow suffix shows the state: ▾ open, › closed.
        Text(titulo + if (aberto) "  ▾" else "  ›", color = if (emDestaque) Cores.acento else Cores.textoFraco, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        Text(resumo, color = Cores.texto, fontSize = 13.5.sp)
    }
    // The card is emitted after the header in the caller's layout, outside the clickable column,
    // so taps inside it do not close the block.
    if (aberto) Cartao(conteudo)
}

/** Linha marcável: caixa, texto, rótulo (peso) e nota. */
@Composable
fun ItemMarcavel(marcado: Boolean, texto: String, rótulo: String?, destacar: Boolean, nota: String?, aoAlternar: () -> Unit) {
    // The whole row toggles, not only the box glyph. The caller must flip marcado in aoAlternar,
    // since nothing here holds it.
    Row(Modifier.fillMaxWidth().clickable(onClick = aoAlternar).padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(if (marcado) "☑" else "☐", color = if (marcado) Cores.acento else Cores.textoFraco, fontSize = 18.sp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(texto, color = Cores.texto, fontSize = 13.5.sp, lineHeight = 18.sp)
            if (nota != null) Text(nota, color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        // rótulo uses the alert colour when destacar is set, otherwise the faint text colour.
        if (rótulo != null) Text(rótulo, color = if (destacar) Cores.alerta else Cores.textoFraco, fontSize = 12.sp)
    }
}

/** Abre [url] no navegador; sem navegador, avisa pela simulação. */
fun abrirLink(ctx: android.content.Context, vm: SimulacaoViewModel, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context. runCatching turns
    // any failure to start, such as no app handling the URL, into a message on the view model
    // instead of a crash.
    runCatching {
        ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { vm.avisar("Não há navegador para abrir $url") }
}
