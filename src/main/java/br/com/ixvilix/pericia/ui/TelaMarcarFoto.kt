/*
 * Shows a full-screen editor where the user draws arrows, circles and text labels over a photo and
 * then writes a marked JPEG copy. The screen decodes the photo off the main thread, sizes a box to
 * the photo's aspect ratio and stacks the image and a drawing Canvas on it, so gesture positions
 * divided by the box size give the same fractions used for the saved image. Finished gestures
 * become Marca entries in a state list. desenharMarcas draws that list, plus any gesture still in
 * progress, on screen. On save, a larger decode of the same file is painted with the same list and
 * compressed next to the source file.
 */
package br.com.ixvilix.pericia.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.media.ExifInterface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Foto
import java.io.File
import java.io.FileOutputStream
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Setas, círculos e textos SOBRE a foto.
 *
 * O original nunca é tocado: a marcação sai numa CÓPIA nova.
 *
 * As marcas ficam como dados (não pixels) até o salvar: a cada gesto só redesenha
 * a camada vetorial, em vez de varrer a imagem a cada toque.
 *
 * Coordenadas normalizadas em 0..1.
 */

private val CoresMarca = listOf(Color(0xFFFF3B30), Color(0xFFFFD60A), Color.White)

/**
 * Hosts all editor state. aoSalvar receives the written file only after compression succeeds;
 * aoCancelar is called directly from the top bar and gets nothing.
 */
@Composable
fun TelaMarcarFoto(
    foto: Foto,
    aoSalvar: (File) -> Unit,
    aoCancelar: () -> Unit,
) {
    // Marca sobre a melhor versão disponível (sobre a com legenda, se já houver).
    val base = remember(foto.id) {
        // The captioned file wins when present, so the saved copy keeps the caption underneath the
        // marks.
        File(foto.arquivoComLegenda ?: foto.arquivoOriginal)
    }
    // Keyed on the photo id, so opening another photo starts from null and shows the loading text
    // again.
    var bitmap by remember(foto.id) { mutableStateOf<Bitmap?>(null) }
    // Not keyed, so an error message survives a change of photo until something overwrites it.
    var erro by remember { mutableStateOf<String?>(null) }

    // Runs again whenever the source file changes. The 2048 limit keeps the on-screen bitmap
    // small, while saving decodes again at a larger size.
    LaunchedEffect(base) {
        bitmap = withContext(Dispatchers.IO) { decodificarParaMarcar(base, 2048) }
        if (bitmap == null) erro = "Não foi possível abrir a imagem."
    }

    // Each Marca holds a tool, two normalized points, an ARGB colour and optional text. Undo pops
    // from the end, so the list order is the drawing order.
    val marcas = remember(foto.id) { mutableStateListOf<Marca>() }
    var ferramenta by remember { mutableStateOf(TipoMarca.SETA) }
    var cor by remember { mutableStateOf(CoresMarca.first()) }
    // Gesto em curso (seta/círculo) e texto aguardando digitação.
    var inicio by remember { mutableStateOf<Offset?>(null) }
    // inicio and fim stay null except during a drag. The Canvas draws a preview only while both
    // are set.
    var fim by remember { mutableStateOf<Offset?>(null) }
    // A non-null value opens the text dialog at that normalized point.
    var textoEm by remember { mutableStateOf<Offset?>(null) }
    var salvando by remember { mutableStateOf(false) }
    // Setting this to true is what starts the save effect below; the effect sets it back to false
    // when it finishes.
    var gravar by remember { mutableStateOf(false) }

    // When the effect resets the key to false, it relaunches and exits at the first check, so each
    // save runs exactly once per true.
    LaunchedEffect(gravar) {
        if (!gravar) return@LaunchedEffect
        val bmp = bitmap ?: return@LaunchedEffect
        salvando = true
        // The output name keeps the original's base name even when the captioned file is the
        // source. For example, IMG_01.jpg becomes IMG_01_marcada.jpg in the source file's folder.
        val destino = File(
            base.parentFile,
            File(foto.arquivoOriginal).nameWithoutExtension + "_marcada.jpg",
        )
        // As marcas vão sobre a foto em alta resolução; qualquer falha vira false.
        val copia = mutableStateListOf(*marcas.toTypedArray())
        // The marks are copied first, so undos made during the background work do not change what
        // gets written.
        val ok = withContext(Dispatchers.IO) { salvarFotoMarcada(base, bmp, copia, destino) }
        salvando = false
        // Cleared on both success and failure, so the user can press Salvar again after an error.
        gravar = false
        // On failure the editor stays open with the message under the hint line.
        if (ok) aoSalvar(destino) else erro = "Falha ao gravar a cópia marcada."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Topo: cancelar, desfazer, salvar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹ Cancelar",
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier.clickable(onClick = aoCancelar).padding(10.dp),
            )
            Spacer(Modifier.weight(1f))
            // Undo drops only the newest mark. It is disabled and greyed out when the list is
            // empty.
            Text(
                "Desfazer",
                color = if (marcas.isEmpty()) Color.Gray else Color.White,
                fontSize = 16.sp,
                modifier = Modifier
                    .clickable(enabled = marcas.isNotEmpty()) { marcas.removeAt(marcas.lastIndex) }
                    .padding(10.dp),
            )
            // Saving needs at least one mark and is blocked while a save is already running, which
            // keeps the gravar effect from overlapping itself.
            Text(
                if (salvando) "Salvando…" else "Salvar",
                color = if (marcas.isEmpty() || salvando) Color.Gray else Cores.bomClaro,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                modifier = Modifier
                    .clickable(enabled = marcas.isNotEmpty() && !salvando) { gravar = true }
                    .padding(10.dp),
            )
        }

        // A imagem ocupa o resto, com os gestos por cima.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            val bmp = bitmap
            // Until a bitmap exists, this area shows either the loading text or the decode error,
            // and no gesture layer is built.
            if (bmp == null) {
                Text(erro ?: "Abrindo…", color = Color.White, fontSize = 15.sp)
                return@BoxWithConstraints
            }
            // Constraints are in dp, but the bitmap is in pixels, so both sides are converted
            // before comparing.
            val densidade = LocalDensity.current
            val larguraTela = with(densidade) { maxWidth.toPx() }
            val alturaTela = with(densidade) { maxHeight.toPx() }
            // Encaixe proporcional (FIT): as marcas usam coordenadas normalizadas,
            // então a janela só precisa respeitar a proporção da foto.
            val escala = min(larguraTela / bmp.width, alturaTela / bmp.height)
            // Example: a 1080×1800 px area and a 2000×1500 bitmap give min(0.54, 1.2) = 0.54, so
            // the box is 1080×810.
            val largura = bmp.width * escala
            val altura = bmp.height * escala

            // This box has exactly the fitted size. The Image fills it with FillBounds, so no
            // letterbox falls inside the area where gestures are measured.
            Box(
                modifier = Modifier.size(
                    width = with(densidade) { largura.toDp() },
                    height = with(densidade) { altura.toDp() },
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                // Camada de desenho + gestos, ambas sobre exatamente o mesmo retângulo.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(ferramenta, cor) {
                            // Divides by the gesture layer's own pixel size. A tap at (540, 405)
                            // in a 1080×810 box becomes (0.5, 0.5).
                            fun normalizar(ponto: Offset) =
                                Offset(ponto.x / size.width, ponto.y / size.height)

                            // The block restarts whenever the tool or colour key changes. This is
                            // how a tool switch swaps the tap detector for the drag detector.
                            if (ferramenta == TipoMarca.TEXTO) {
                                detectTapGestures { ponto ->
                                    textoEm = normalizar(ponto)
                                    // Clears any half-made shape so no stale preview remains while
                                    // the dialog is open.
                                    inicio = null
                                    fim = null
                                }
                            } else {
                                // Each drag move takes the pointer's absolute position rather than
                                // summing deltas. The drag's start point stays fixed as the arrow
                                // tail or circle centre.
                                detectDragGestures(
                                    onDragStart = { ponto ->
                                        inicio = normalizar(ponto)
                                        fim = normalizar(ponto)
                                    },
                                    onDragEnd = {
                                        val a = inicio
                                        val b = fim
                                        if (a != null && b != null) {
                                            // A drag with no movement still adds a mark with equal
                                            // endpoints.
                                            marcas.add(Marca(ferramenta, a, b, cor.toArgb()))
                                        }
                                        inicio = null
                                        fim = null
                                    },
                                    onDragCancel = {
                                        inicio = null
                                        fim = null
                                    },
                                    onDrag = { mudanca, _ ->
                                        fim = normalizar(mudanca.position)
                                    },
                                )
                            }
                        },
                ) {
                    // Reading these state values inside the draw block makes the Canvas redraw on
                    // every drag update.
                    val emCurso = if (inicio != null && fim != null) {
                        Marca(ferramenta, inicio!!, fim!!, cor.toArgb())
                    } else null
                    // The in-progress mark is appended last, so it appears above all finished
                    // marks.
                    desenharMarcas(
                        c = drawContext.canvas.nativeCanvas,
                        w = size.width,
                        h = size.height,
                        marcas = marcas + listOfNotNull(emCurso),
                    )
                }
            }
        }

        // Ferramentas.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tool is a pill button; the selected one is drawn inverted.
            TipoMarca.entries.forEach { tipo ->
                val selecionado = tipo == ferramenta
                Text(
                    tipo.rotulo,
                    color = if (selecionado) Color.Black else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .background(
                            if (selecionado) Color.White else Color(0x33FFFFFF),
                            RoundedCornerShape(20.dp),
                        )
                        .clickable { ferramenta = tipo }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            // The chosen colour swatch is drawn larger instead of using a border.
            CoresMarca.forEach { c ->
                Box(
                    modifier = Modifier
                        .size(if (c == cor) 34.dp else 28.dp)
                        .background(c, CircleShape)
                        .clickable { cor = c },
                )
            }
        }
        // The hint changes with the current tool, and the sentence about the hashed original is
        // always appended.
        Text(
            when (ferramenta) {
                TipoMarca.SETA -> "Arraste do início até a ponta da seta."
                TipoMarca.CIRCULO -> "Arraste do centro até a borda do círculo."
                TipoMarca.TEXTO -> "Toque onde o texto deve ficar."
            } + " O original com hash não é alterado.",
            color = Color(0xFFB9BFC6),
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        )
        // While no bitmap exists, the error is already shown in the image area, so it is not
        // repeated here.
        if (bitmap != null) {
            erro?.let {
                Text(
                    it,
                    color = Color(0xFFFF3B30),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                )
            }
        }
    }

    // Texto: digitado num diálogo.
    textoEm?.let { ponto ->
        var texto by remember(ponto) { mutableStateOf("") }
        // The typed text is remembered per tap point, so each new tap opens an empty field.
        AlertDialog(
            onDismissRequest = { textoEm = null },
            title = { Text("Texto na foto") },
            text = {
                OutlinedTextField(
                    value = texto,
                    onValueChange = { texto = it },
                    singleLine = true,
                    label = { Text("Texto sobre a foto") },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (texto.isNotBlank()) {
                        // The tap point is stored as both endpoints. Blank input adds nothing, and
                        // surrounding spaces are trimmed.
                        marcas.add(
                            Marca(TipoMarca.TEXTO, ponto, ponto, cor.toArgb(), texto.trim()),
                        )
                    }
                    textoEm = null
                }) { Text("Adicionar") }
            },
            dismissButton = { TextButton(onClick = { textoEm = null }) { Text("Cancelar") } },
        )
    }
}

// Desenha as marcas (coordenadas normalizadas) num canvas de w x h pixels.
private fun desenharMarcas(c: android.graphics.Canvas, w: Float, h: Float, marcas: List<Marca>) {
    // Stroke width scales with the shorter side but never drops below 3 px. For example, 810 ×
    // 0.008 = 6.48 px, while a 300 px side gives 2.4, which is raised to 3.
    val espessura = (min(w, h) * 0.008f).coerceAtLeast(3f)
    for (m in marcas) {
        // A new Paint is built for each mark because each mark carries its own colour.
        val tinta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = m.cor
            strokeWidth = espessura
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Sombra mais grossa por baixo, para a marca aparecer sobre qualquer fundo.
        val sombra = Paint(tinta).apply {
            // The shadow copies the stroke settings, so it keeps the round caps and joins, and it
            // is drawn first at 1.9 times the width.
            color = 0x99000000.toInt()
            strokeWidth = 1.9f * espessura
        }
        // Normalized points are scaled back to this canvas's pixels. This is what lets one mark
        // list serve both the screen preview and the saved image.
        val ax = m.a.x * w
        val ay = m.a.y * h
        val bx = m.b.x * w
        val by = m.b.y * h
        when (m.tipo) {
            TipoMarca.SETA -> {
                // The angle points from the tail toward the tip, and both barbs are measured back
                // from the tip.
                val ang = atan2(by - ay, bx - ax)
                // Example: with a 6.48 px stroke, each barb is 32.4 px long.
                val ponta = 5f * espessura
                val p = Path().apply {
                    moveTo(ax, ay)
                    lineTo(bx, by)
                    moveTo(bx, by)
                    // The barbs sit 0.5 rad on each side of the shaft. Subtracting the cosine and
                    // sine points them back toward the tail.
                    lineTo(bx - cos(ang - 0.5f) * ponta, by - sin(ang - 0.5f) * ponta)
                    moveTo(bx, by)
                    lineTo(bx - cos(ang + 0.5f) * ponta, by - sin(ang + 0.5f) * ponta)
                }
                c.drawPath(p, sombra)
                c.drawPath(p, tinta)
            }
            TipoMarca.CIRCULO -> {
                // The radius is measured in pixels rather than normalized units, so the circle
                // stays round even on non-square images.
                val r = hypot(bx - ax, by - ay)
                c.drawCircle(ax, ay, r, sombra)
                c.drawCircle(ax, ay, r, tinta)
            }
            TipoMarca.TEXTO -> {
                // Text height is 5% of the shorter side; for example, 810 × 0.05 = 40.5 px.
                val tam = min(w, h) * 0.05f
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = m.cor
                    textSize = tam
                    typeface = Typeface.DEFAULT_BOLD
                }
                // The outline is drawn before the fill, so the coloured letters sit on a dark
                // edge. The tap point is the baseline start of the text.
                val borda = Paint(fill).apply {
                    color = 0xCC000000.toInt()
                    style = Paint.Style.STROKE
                    strokeWidth = 0.14f * tam
                }
                c.drawText(m.texto, ax, ay, borda)
                c.drawText(m.texto, ax, ay, fill)
            }
        }
    }
}

// Decodifica reduzindo por potências de 2 até caber em ladoMax e aplica a rotação do EXIF.
private fun decodificarParaMarcar(arquivo: File, ladoMax: Int): Bitmap? {
    // This first pass reads only the image dimensions, without allocating pixels.
    val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(arquivo.absolutePath, limites)
    var amostra = 1
    // Example: a 4000×3000 file with ladoMax 2048 stops at 2, giving 2000×1500. An unreadable file
    // leaves the size negative, so the sample stays at 1 and the decode below returns null.
    while (limites.outWidth / amostra > ladoMax || limites.outHeight / amostra > ladoMax) {
        amostra *= 2
    }
    // A null result from the full decode ends the function before any EXIF read.
    val bmp = BitmapFactory.decodeFile(
        arquivo.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = amostra },
    ) ?: return null
    // Any failure while reading EXIF is treated as normal orientation.
    val orientacao = runCatching {
        ExifInterface(arquivo.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    // Only the three pure rotations are handled; any other orientation value leaves the pixels as
    // decoded.
    val graus = when (orientacao) {
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (graus == 0f) return bmp
    // Filtering is on, so the rotated pixels are interpolated. Width and height swap for 90 and
    // 270 degrees.
    val girado = Bitmap.createBitmap(
        bmp, 0, 0, bmp.width, bmp.height,
        Matrix().apply { postRotate(graus) },
        true,
    )
    // The source bitmap is recycled only when a new one was actually produced, so the returned
    // bitmap is never freed.
    if (girado != bmp) bmp.recycle()
    return girado
}

/** Decodifica a foto original reduzida (lado máximo 1600) para a marcação interativa; null se falhar. */
private fun carregarFotoParaMarcar(base: File): Bitmap? =
    runCatching { decodificarParaMarcar(base, 1600) }.getOrNull()

/** Salva as marcas sobre a versão de ALTA RESOLUÇÃO da foto (sem o downscale da tela). */
private fun salvarFotoMarcada(
    base: File,
    bmp: Bitmap,
    marcas: SnapshotStateList<Marca>,
    destino: File,
): Boolean = runCatching {
    // If the larger decode fails, the on-screen bitmap is used instead, so a save can still
    // succeed at the lower resolution.
    val hd = decodificarParaMarcar(base, 4096) ?: bmp
    // A mutable ARGB_8888 copy gives the Canvas pixels it can draw into.
    val out = hd.copy(Bitmap.Config.ARGB_8888, true)
    // The marks are drawn at the output's full size, and stroke and text sizes scale with it
    // because they derive from the shorter side.
    desenharMarcas(android.graphics.Canvas(out), out.width.toFloat(), out.height.toFloat(), marcas)
    // A false result from compress makes check throw, so runCatching reports it as false, just
    // like an I/O exception would.
    check(FileOutputStream(destino).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) })
}.isSuccess

/** Gestos de marcação passados para pointerInput. As coordenadas são normalizadas
 *  pelo `size` (px) do próprio PointerInputScope (mesmo espaço das coordenadas do gesto). */
private suspend fun PointerInputScope.detectarGestosMarcar(
    ferramenta: MutableState<TipoMarca>,
    texto: MutableState<Offset?>,
    iniSeta: MutableState<Offset?>,
    fimSeta: MutableState<Offset?>,
    marcas: SnapshotStateList<Marca>,
    cor: MutableState<Color>,
) {
    // Normalizes by this scope's pixel size, the same space the gesture offsets use.
    fun n(off: Offset) = Offset(off.x / size.width, off.y / size.height)
    // The tool is read once when the detector starts, so a tool change only takes effect if the
    // caller restarts this function.
    if (ferramenta.value == TipoMarca.TEXTO) {
        detectTapGestures(onTap = { texto.value = n(it) })
    } else {
        // Each drag adds its delta to the last end point, keeping both coordinates within 0..1. On
        // release, marks shorter than 0.01 are dropped; for example, (0.2, 0.2) to (0.205, 0.205)
        // is about 0.007 and is discarded.
        detectDragGestures(
            onDragStart = { off ->
                val p = n(off)
                iniSeta.value = p; fimSeta.value = iniSeta.value
            },
            onDrag = { change, drag ->
                fimSeta.value?.let { f ->
                    fimSeta.value = Offset(
                        (f.x + drag.x / size.width).coerceIn(0f, 1f),
                        (f.y + drag.y / size.height).coerceIn(0f, 1f),
                    )
                }
            },
            onDragEnd = {
                val a = iniSeta.value; val b = fimSeta.value
                if (a != null && b != null &&
                    hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat() > 0.01f
                ) marcas.add(Marca(ferramenta.value, a, b, cor.value.toArgb()))
                iniSeta.value = null; fimSeta.value = null
            },
            onDragCancel = { iniSeta.value = null; fimSeta.value = null },
        )
    }
}
