package br.com.ixvilix.pericia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as CorCompose
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import br.com.ixvilix.pericia.dados.PontoSalvo
import br.com.ixvilix.pericia.geo.MapasOffline
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/** Chave da preferência com o tipo de mapa escolhido. */
private const val CHAVE_TIPO_MAPA = "tipo_mapa_v2"

/**
 * The read and the save use the same preferences file and key. Changing one without the other
 * loses the saved choice.
 */
private fun lerTipoMapaSalvo(contexto: Context): TipoMapa {
    return runCatching {
        val nome = contexto.getSharedPreferences("pericia_prefs", Context.MODE_PRIVATE)
            .getString(CHAVE_TIPO_MAPA, null)
        // A missing preference becomes "", and valueOf throws on it or on any unknown name. Either
        // case falls back to SATELITE.
        TipoMapa.valueOf(nome ?: "")
    }.getOrDefault(TipoMapa.SATELITE)
}

private fun salvarTipoMapa(contexto: Context, tipo: TipoMapa) {
    contexto.getSharedPreferences("pericia_prefs", Context.MODE_PRIVATE)
        .edit().putString(CHAVE_TIPO_MAPA, tipo.name).apply()
}

/**
 * Fontes de mapa online (o Esri é uma fonte própria, o osmdroid
 * não o traz pronto). Para o offline, a fonte depende dos arquivos
 * instalados e entra direto no provedor de tiles (ver aplicarTipo).
 */
private fun tileSourceDe(tipo: TipoMapa): ITileSource = when (tipo) {
    TipoMapa.SATELITE -> OrigemSatelite
    else -> FontesMapa.servidor?.let { XYTileSource("Mapnik", 0, 19, 256, ".png", arrayOf("$it/tiles/osm/")) }
        ?: TileSourceFactory.MAPNIK
}

/** Quando definido, os tiles online de rua e de satélite vêm deste servidor (uma execução local). */
internal object FontesMapa {
    @Volatile
    var servidor: String? = null
}

/**
 * Aplica o tipo de mapa no MapView. No offline, troca o PROVEDOR de
 * tiles (OfflineTileProvider sobre os arquivos) e usa o MAPNIK como
 * fonte. A chave evita recriar o provedor a cada recomposição.
 */
private fun aplicarTipo(
    mapa: MapView,
    tipo: TipoMapa,
    arquivosOffline: List<File>,
    memoria: MemoriaMapa,
) {
    // For offline, the key includes every file name, so a different set of installed files builds
    // a new provider. With files named a and b, the key is "OFFLINE:a, b".
    val chave = when (tipo) {
        TipoMapa.OFFLINE -> "OFFLINE:" + arquivosOffline.joinToString { it.name }
        else -> tipo.name
    }
    // The same key means the provider and source are already in place. This keeps every
    // recomposition from building a new offline provider.
    if (memoria.chaveTipo == chave) return
    memoria.chaveTipo = chave
    // Offline with no files falls through to the else branch, which shows the standard street map.
    if (tipo == TipoMapa.OFFLINE && arquivosOffline.isNotEmpty()) {
        val receiver = SimpleRegisterReceiver(mapa.context)
        mapa.tileProvider = OfflineTileProvider(receiver, arquivosOffline.toTypedArray())
        mapa.setTileSource(TileSourceFactory.MAPNIK)
    } else {
        val origem = tileSourceDe(if (tipo == TipoMapa.OFFLINE) TipoMapa.PADRAO else tipo)
        // The basic provider is rebuilt only when leaving the offline provider. Between online
        // types, only the source changes.
        if (mapa.tileProvider is OfflineTileProvider) {
            mapa.tileProvider = MapTileProviderBasic(mapa.context, origem)
        }
        mapa.setTileSource(origem)
    }
}

/** Seletor de TIPO de mapa (rua / satélite / offline) sobre o mapa. */
@Composable
private fun SeletorTipoMapa(
    atual: TipoMapa,
    temOffline: Boolean,
    modifier: Modifier = Modifier,
    aoEscolher: (TipoMapa) -> Unit,
) {
    var aberto by remember { mutableStateOf(false) }

    Box(modifier) {
        Box(
            modifier = Modifier
                .background(CorCompose(0xCC202020), RoundedCornerShape(Raios.pilula))
                .clickable(onClickLabel = "Escolher o tipo de mapa") { aberto = true }
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                text = "Mapa: ${atual.rotulo} ▾",
                color = CorCompose.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        DropdownMenu(expanded = aberto, onDismissRequest = { aberto = false }) {
            TipoMapa.disponiveis(temOffline).forEach { tipo ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = tipo.rotulo,
                            fontWeight = if (tipo == atual) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        aberto = false
                        if (tipo != atual) aoEscolher(tipo)
                    },
                )
            }
        }
    }
}

/**
 * Configura o osmdroid antes das views serem criadas (nas factories).
 * A instância é singleton; o userAgent igual ao pacote indica que a
 * configuração já foi feita.
 */
private fun configurarOsmdroidSeNecessario(contexto: Context) {
    val cfg = Configuration.getInstance()
    // Configuration is a process-wide singleton. Once the user agent equals the package name, the
    // paths below are already set, so the rest runs once per process.
    if (cfg.userAgentValue == contexto.packageName) return
    cfg.userAgentValue = contexto.packageName
    // getExternalFilesDir returns null when external storage is unavailable, and internal storage
    // is used instead.
    val base = contexto.getExternalFilesDir("osmdroid") ?: contexto.filesDir
    cfg.osmdroidBasePath = base
    // The tile cache folder is created before being handed to osmdroid.
    val tiles = File(base, "tiles").apply { mkdirs() }
    cfg.osmdroidTileCache = tiles
}

/** Polígono de restrição na cor dada (vermelho por padrão). */
private fun poligonoRestricao(
    pontos: List<GeoPoint>,
    corRgb: Triple<Int, Int, Int> = Triple(220, 38, 38),
    opacidade: Float = 1f,
): Polygon = Polygon().apply {
    val (r, g, b) = corRgb
    this.points = pontos
    // opacidade scales the fixed alphas. At 0.5, the fill alpha is 30 and the stroke alpha is 100.
    fillColor = Color.argb((60 * opacidade).toInt(), r, g, b)
    strokeColor = Color.argb((200 * opacidade).toInt(), r, g, b)
    strokeWidth = 3f
}

private fun linhaTrajeto(pontos: List<GeoPoint>): Polyline = Polyline().apply {
    setPoints(pontos)
    setColor(Color.argb(220, 30, 136, 229)) // azul
    width = 6f
}

/**
 * Rótulo de TEXTO no próprio mapa (contorno preto + fonte branca para
 * ler sobre satélite), desenhado num bitmap usado como ícone de um
 * Marker centralizado, sem info-window; o toque não é consumido.
 */
private fun rotuloNoMapa(mapa: MapView, lat: Double, lon: Double, texto: String): Marker {
    val densidade = mapa.context.resources.displayMetrics.density
    val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 13f * densidade
        typeface = Typeface.DEFAULT_BOLD
    }
    val contorno = Paint(pincel).apply {
        color = Color.argb(220, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 3.5f * densidade
    }
    // Texts over 32 characters become 31 characters plus an ellipsis, so the label never exceeds
    // 32 characters.
    val t = if (texto.length > 32) texto.take(31) + "…" else texto
    // The bitmap is 5 dp wider than the text on each side. The minimum of 1 keeps createBitmap
    // from receiving a zero size, which it rejects.
    val largura = (pincel.measureText(t) + 10 * densidade).toInt().coerceAtLeast(1)
    val altura = (pincel.textSize * 1.6f).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
    val can = Canvas(bmp)
    // Ascent is negative, so this baseline centres the glyphs vertically in the bitmap. With
    // ascent -12 and descent 3 in a 20 px bitmap, y = 10 + 4.5 = 14.5.
    val y = altura / 2f - (pincel.descent() + pincel.ascent()) / 2f
    // The black stroke is drawn first and the white fill over it, so the outline only shows around
    // the letters.
    can.drawText(t, 5f * densidade, y, contorno)
    can.drawText(t, 5f * densidade, y, pincel)
    return Marker(mapa).apply {
        position = GeoPoint(lat, lon)
        icon = BitmapDrawable(mapa.context.resources, bmp)
        setAnchor(0.5f, 0.5f)
        infoWindow = null
        // Returning false lets a tap on a label reach the geometry or map underneath.
        setOnMarkerClickListener { _, _ -> false }
    }
}

/** Centroide simples de um anel [lat,lon] (média dos vértices, sem o repetido final). */
private fun centroDoAnel(anel: List<DoubleArray>): DoubleArray {
    // A closed ring repeats its first vertex at the end, and that copy is dropped so it is not
    // counted twice. A square stored as 5 points averages 4 corners. An empty ring averages to
    // NaN.
    val pts = if (anel.size > 1 && anel.first().contentEquals(anel.last())) anel.dropLast(1) else anel
    return doubleArrayOf(pts.map { it[0] }.average(), pts.map { it[1] }.average())
}

/** Linha de camada na cor da camada. */
private fun linhaCamada(pontos: List<GeoPoint>, corRgb: Triple<Int, Int, Int>, opacidade: Float = 1f): Polyline =
    Polyline().apply {
        val (r, g, b) = corRgb
        setPoints(pontos)
        setColor(Color.argb((220 * opacidade).toInt(), r, g, b))
        width = 5f
    }

/**
 * Receptor de toque simples e press-longo no mapa. Avisa a coordenada
 * tocada (lat, lon); sem callback, o toque não é consumido.
 */
private fun overlayDeToque(
    aoTocarLongo: ((Double, Double) -> Unit)?,
    aoTocar: ((Double, Double) -> Unit)? = null,
): MapEventsOverlay = MapEventsOverlay(object : MapEventsReceiver {
    // Returning true consumes the tap. Without a callback, false leaves the event to the other
    // overlays.
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        val cb = aoTocar ?: return false
        cb(p.latitude, p.longitude)
        return true
    }
    override fun longPressHelper(p: GeoPoint): Boolean {
        val cb = aoTocarLongo ?: return false
        cb(p.latitude, p.longitude)
        return true
    }
})

/**
 * DESTAQUE âmbar sobre TODAS as geometrias da camada (polígonos +
 * linhas) e um anel sobre os pontos. Os listeners devolvem false, então
 * os overlays não consomem o toque.
 */
private fun desenharDestaque(mapa: MapView, c: CamadaMapa) {
    val amber = Color.rgb(0xE0, 0xB0, 0x40)
    for (anel in c.feicoes.flatMap { it.poligonos } + c.poligonos) {
        if (anel.size >= 3) mapa.overlays.add(Polygon().apply {
            points = anel.map { GeoPoint(it[0], it[1]) }
            fillColor = Color.argb(0x1E, 0xE0, 0xB0, 0x40)
            strokeColor = amber
            strokeWidth = 8f
            // Highlight overlays return false so they never swallow taps meant for what lies
            // below.
            setOnClickListener { _, _, _ -> false }
        })
    }
    for (linha in c.feicoes.flatMap { it.linhas } + c.linhas) {
        if (linha.size >= 2) mapa.overlays.add(Polyline().apply {
            setPoints(linha.map { GeoPoint(it[0], it[1]) })
            setColor(amber)
            width = 10f
            setOnClickListener { _, _, _ -> false }
        })
    }
    for (p in c.feicoes.flatMap { it.pontos } + c.pontos) {
        mapa.overlays.add(Polygon().apply {
            // Each point gets a 12 m radius circle, measured in metres on the ground rather than
            // in pixels.
            points = Polygon.pointsAsCircle(GeoPoint(p[0], p[1]), 12.0)
            fillColor = Color.argb(0x3C, 0xE0, 0xB0, 0x40)
            strokeColor = amber
            strokeWidth = 6f
            setOnClickListener { _, _, _ -> false }
        })
    }
}

/**
 * Desenha as camadas do usuário: polígonos, linhas e pontos de cada
 * camada e de cada feição, com os rótulos de nome por cima de tudo.
 * Camadas com `destaque` são desenhadas por [desenharDestaque].
 *
 * Toque numa feição chama [aoTocarFeicaoEm] (camada, feição, lat, lon
 * do toque) ou, na falta dele, [aoTocarFeicao] (camada, feição).
 */
private fun desenharCamadasUsuario(
    mapa: MapView,
    camadas: List<CamadaMapa>,
    aoTocarFeicao: ((String, Int) -> Unit)? = null,
    nomesLigados: Boolean = true,
    aoTocarFeicaoEm: ((String, Int, Double, Double) -> Unit)? = null,
) {
    // Labels are gathered across all layers and added after the loop, so no later layer's geometry
    // covers them.
    val rotulos = ArrayList<Marker>()
    for (c in camadas) {
        // A highlighted layer is drawn only as highlight, without its normal geometry, labels or
        // tap handlers.
        if (c.destaque) { desenharDestaque(mapa, c); continue }
        c.poligonos.forEach { anel ->
            if (anel.size >= 3) mapa.overlays.add(
                poligonoRestricao(anel.map { GeoPoint(it[0], it[1]) }, c.corRgb, c.opacidade).apply {
                    setOnClickListener { _, _, p ->
                        when {
                            // Index -1 marks a polygon of the layer itself rather than of a
                            // feature. aoTocarFeicaoEm wins when both callbacks are set.
                            aoTocarFeicaoEm != null -> { aoTocarFeicaoEm(c.id, -1, p.latitude, p.longitude); true }
                            aoTocarFeicao != null -> { aoTocarFeicao(c.id, -1); true }
                            else -> false
                        }
                    }
                }
            )
        }
        // Layer-level lines and points get no tap handler, unlike the feature geometry below.
        c.linhas.forEach { linha ->
            if (linha.size >= 2) mapa.overlays.add(
                linhaCamada(linha.map { GeoPoint(it[0], it[1]) }, c.corRgb, c.opacidade)
            )
        }
        c.pontos.forEach { p ->
            mapa.overlays.add(Marker(mapa).apply {
                position = GeoPoint(p[0], p[1]); infoWindow = null
            })
        }
        // Feições: na mesma cor da camada; pontos com ícone redondo.
        for (f in c.feicoes) {
            // One closure per feature captures that feature's index for all of its polygons, lines
            // and points.
            val toqueEm: (Double, Double) -> Boolean = { la, lo ->
                when {
                    aoTocarFeicaoEm != null -> { aoTocarFeicaoEm(c.id, f.indice, la, lo); true }
                    aoTocarFeicao != null -> { aoTocarFeicao(c.id, f.indice); true }
                    else -> false
                }
            }
            f.poligonos.forEach { anel ->
                if (anel.size >= 3) mapa.overlays.add(
                    poligonoRestricao(anel.map { GeoPoint(it[0], it[1]) }, c.corRgb, c.opacidade)
                        .apply { setOnClickListener { _, _, p -> toqueEm(p.latitude, p.longitude) } }
                )
            }
            f.linhas.forEach { linha ->
                if (linha.size >= 2) mapa.overlays.add(
                    linhaCamada(linha.map { GeoPoint(it[0], it[1]) }, c.corRgb, c.opacidade)
                        .apply { setOnClickListener { _, _, p -> toqueEm(p.latitude, p.longitude) } }
                )
            }
            val (r, g, b) = c.corRgb
            f.pontos.forEach { p ->
                mapa.overlays.add(Marker(mapa).apply {
                    position = GeoPoint(p[0], p[1])
                    icon = iconeDoPonto(mapa.context, Color.rgb(r, g, b))
                    setAnchor(0.5f, 0.5f)
                    infoWindow = null
                    // A point reports its own position rather than the exact touch point.
                    setOnMarkerClickListener { m, _ -> toqueEm(m.position.latitude, m.position.longitude) }
                })
            }
            // Rótulos de TEXTO por nome. Posição = centroide (polígono),
            // ponto médio do traço (linha) ou logo abaixo do 1º ponto.
            if (nomesLigados && c.mostrarNomes) f.nome?.takeIf { it.isNotBlank() }?.let { nome ->
                val onde = f.poligonos.firstOrNull()?.let { centroDoAnel(it) }
                    ?: f.linhas.firstOrNull()?.let { it[it.size / 2] }
                    ?: f.pontos.firstOrNull()?.let { doubleArrayOf(it[0] - 0.00012, it[1]) }
                // onde is null only when the feature has no polygon, line or point, and then no
                // label is drawn. The point offset of 0.00012° latitude puts the label about 13 m
                // south of the point.
                onde?.let { rotulos.add(rotuloNoMapa(mapa, it[0], it[1], nome)) }
            }
        }
    }
    // Rótulos por cima de todas as geometrias.
    mapa.overlays.addAll(rotulos)
}

/** Paleta estável para os pinos coloridos dos pontos salvos. */
private val PALETA_PONTOS = intArrayOf(
    Color.rgb(0xDC, 0x26, 0x26), Color.rgb(0x25, 0x96, 0x5A),
    Color.rgb(0x25, 0x63, 0xEB), Color.rgb(0xD9, 0x77, 0x06),
    Color.rgb(0x93, 0x33, 0xEA), Color.rgb(0xCA, 0x8A, 0x04),
    Color.rgb(0x08, 0x91, 0xB2), Color.rgb(0xDB, 0x27, 0x77),
    Color.rgb(0x4B, 0x55, 0x63), Color.rgb(0xBE, 0x18, 0x5D),
)

private fun corDoPonto(id: Long): Int {
    // The second modulo keeps the index in range for negative ids. With id -3 and 10 colours, -3 %
    // 10 is -3, then (-3 + 10) % 10 = 7. A positive id such as 23 gives 3.
    val i = ((id % PALETA_PONTOS.size).toInt() + PALETA_PONTOS.size) % PALETA_PONTOS.size
    return PALETA_PONTOS[i]
}

/**
 * Ícone redondo dos pontos: círculo na cor dada, com borda branca e
 * sombra leve.
 */
private fun iconeDoPonto(contexto: Context, cor: Int): Drawable {
    val densidade = contexto.resources.displayMetrics.density
    val d = (26 * densidade).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888)
    val can = Canvas(bmp)
    val cx = d / 2f
    // The radius leaves 3 px of margin so the shadow, shifted down 1.5 px, stays inside the
    // bitmap.
    val r = cx - 3f
    // Sombra leve para o ícone ler sobre qualquer fundo de mapa.
    val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 0) }
    can.drawCircle(cx, cx + 1.5f, r, sombra)
    // Interior colorido com borda branca.
    val miolo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cor; style = Paint.Style.FILL }
    can.drawCircle(cx, cx, r, miolo)
    val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f * densidade
    }
    // The ring is inset by half the stroke width so the white border lies inside the filled circle
    // and is not clipped.
    can.drawCircle(cx, cx, r - borda.strokeWidth / 2f, borda)
    return BitmapDrawable(contexto.resources, bmp)
}

/**
 * Marcador da posição do usuário (ícone de MarcadorPosicao),
 * opcionalmente com o CÍRCULO DE PRECISÃO (raio em metros). Devolve os
 * overlays adicionados para poderem ser refeitos SEM reconstruir o mapa.
 */
private fun adicionarMarcadorPosicao(
    mapa: MapView,
    ponto: GeoPoint,
    m: MarcadorPosicao,
    precisaoM: Float?,
    rumoGraus: Float?,
): List<Overlay> {
    val novos = ArrayList<Overlay>()
    // Círculo de precisão: só quando ativado e com raio entre 1 e 500 m.
    if (m.circuloPrecisao && precisaoM != null && precisaoM in 1f..500f) {
        novos.add(Polygon(mapa).apply {
            points = Polygon.pointsAsCircle(ponto, precisaoM.toDouble())
            // The circle reuses the marker colour's RGB with fixed alphas of 40 for the fill and
            // 140 for the outline.
            fillPaint.color = Color.argb(40, Color.red(m.cor), Color.green(m.cor), Color.blue(m.cor))
            outlinePaint.color = Color.argb(140, Color.red(m.cor), Color.green(m.cor), Color.blue(m.cor))
            outlinePaint.strokeWidth = 2f
            // The circle does not consume taps, so touches inside it still reach the map.
            setOnClickListener { _, _, _ -> false }
        })
    }
    novos.add(Marker(mapa).apply {
        position = ponto
        icon = m.icone(mapa.context, rumoGraus)
        setAnchor(0.5f, 0.5f)
        infoWindow = null
    })
    // The same list is returned so the caller can later remove exactly these overlays and no
    // others.
    mapa.overlays.addAll(novos)
    return novos
}

/**
 * Pontos salvos: pinos coloridos por ponto, com rótulo opcional pelo
 * nome; tocar chama [aoTocar].
 */
private fun desenharPontosSalvos(
    mapa: MapView,
    pontos: List<PontoSalvo>,
    aoTocar: ((PontoSalvo) -> Unit)?,
    comNomes: Boolean = false,
) {
    // Labels are added before the pins, so the pins draw on top of them. The latitude offset puts
    // each label just south of its pin.
    if (comNomes) pontos.forEach { p ->
        mapa.overlays.add(rotuloNoMapa(mapa, p.lat - 0.00012, p.lon, p.nome))
    }
    pontos.forEach { p ->
        mapa.overlays.add(Marker(mapa).apply {
            position = GeoPoint(p.lat, p.lon)
            title = p.nome
            icon = iconeDoPonto(mapa.context, corDoPonto(p.id))
            setAnchor(0.5f, 0.5f)
            infoWindow = null
            // The listener returns true even when aoTocar is null, so a tap on a pin always stops
            // there.
            setOnMarkerClickListener { _, _ -> aoTocar?.invoke(p); true }
        })
    }
}

/** Ícone do vértice (quadradinho amarelo-ouro, contorno preto). */
private fun iconeVertice(contexto: Context): Drawable {
    val tam = (22 * contexto.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888)
    val can = Canvas(bmp)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 193, 7); style = Paint.Style.FILL }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE
        strokeWidth = 2f * contexto.resources.displayMetrics.density
    }
    val m = stroke.strokeWidth
    // The square is inset by the stroke width so the black outline is not cut off at the bitmap
    // edge.
    can.drawRect(m, m, tam - m, tam - m, fill)
    can.drawRect(m, m, tam - m, tam - m, stroke)
    return BitmapDrawable(contexto.resources, bmp)
}

/**
 * Desenha um POLÍGONO em edição: preenchimento translúcido (3+
 * vértices) + traço âmbar com NÓS (quadrados amarelos) arrastáveis.
 * Com `aoMover` nulo, os nós ficam fixos.
 */
private fun desenharPoligonoEmEdicao(
    mapa: MapView,
    vertices: List<DoubleArray>,
    aoMover: ((Int, Double, Double) -> Unit)?,
    fechar: Boolean = true,
    rotulo: String? = null,
) {
    // The fill appears only for a closed shape with at least 3 vertices. An open polyline has no
    // fill.
    if (fechar && vertices.size >= 3) mapa.overlays.add(Polygon().apply {
        points = vertices.map { GeoPoint(it[0], it[1]) }
        fillColor = Color.argb(55, 255, 193, 7)
        strokeColor = Color.TRANSPARENT
        strokeWidth = 0f
        setOnClickListener { _, _, _ -> false }
    })
    if (vertices.size >= 2) {
        // When closed, the first vertex is repeated at the end so the outline returns to the
        // start.
        val contorno = vertices.map { GeoPoint(it[0], it[1]) } +
            if (fechar) listOf(GeoPoint(vertices[0][0], vertices[0][1])) else emptyList()
        mapa.overlays.add(Polyline().apply {
            setPoints(contorno)
            setColor(Color.rgb(255, 193, 7))
            width = 5f
        })
    }
    vertices.forEachIndexed { i, v ->
        mapa.overlays.add(Marker(mapa).apply {
            position = GeoPoint(v[0], v[1])
            icon = iconeVertice(mapa.context)
            setAnchor(0.5f, 0.5f)
            // The nodes can be dragged only when there is a callback to receive the move.
            isDraggable = aoMover != null
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker?) {}
                override fun onMarkerDragStart(marker: Marker?) {}
                override fun onMarkerDragEnd(marker: Marker?) {
                    // Only the drop is reported, using the vertex index captured when the marker
                    // was built. Positions during the drag are not sent.
                    marker?.position?.let { aoMover?.invoke(i, it.latitude, it.longitude) }
                }
            })
        })
    }
    // Rótulo da feição em montagem: no centroide (fechada) ou no último vértice.
    if (rotulo != null && vertices.size >= 2) {
        // A closed shape of 3 or more vertices is labelled at its centroid. Otherwise the label
        // sits on the last vertex added.
        val onde = if (fechar && vertices.size >= 3) centroDoAnel(vertices) else vertices.last()
        mapa.overlays.add(rotuloNoMapa(mapa, onde[0], onde[1], rotulo))
    }
}

/**
 * Mapa OSM (osmdroid) com seletor de tipo de mapa, camadas do usuário,
 * pontos salvos, polígono em edição e marcador de posição em (lat,lon).
 * Com [seguirPosicao] o centro acompanha (lat,lon) a cada atualização.
 */
@Composable
fun MapaReferencia(
    lat: Double,
    lon: Double,
    modifier: Modifier = Modifier,
    zoom: Double = 15.0,
    altura: Dp = 200.dp,
    preencherEspaco: Boolean = false,
    /** Polígono de referência (anel [lat, lon]) a desenhar, se houver. */
    contorno: List<DoubleArray>? = null,
    /** Raio do círculo (metros) ao redor de (lat,lon), se houver. */
    raioCirculoM: Double? = null,
    /** Rastro do percurso (breadcrumb) a desenhar, se houver. */
    trajeto: List<DoubleArray>? = null,
    /** Área de interesse a destacar (em verde), se houver. */
    contornoArea: List<DoubleArray>? = null,
    /** Camadas do usuário em overlay. */
    camadasUsuario: List<CamadaMapa> = emptyList(),
    /** Pontos salvos — pinos coloridos. */
    pontosSalvos: List<PontoSalvo> = emptyList(),
    aoTocarPonto: ((PontoSalvo) -> Unit)? = null,
    /** Press-longo no mapa → coordenada do ponto pressionado; nulo = nada. */
    aoTocarLongo: ((Double, Double) -> Unit)? = null,
    /**
     * Vértices de um polígono em edição (anel [lat, lon]) para desenhar
     * arrastáveis; nulo = nada.
     */
    verticesPoligonoEmEdicao: List<DoubleArray>? = null,
    /**
     * Chamado ao soltar um nó arrastado (índice do vértice, nova coord);
     * nulo = nós fixos.
     */
    aoMoverVertice: ((Int, Double, Double) -> Unit)? = null,
    /** true (padrão) acompanha a posição atual; false fica parado. */
    seguirPosicao: Boolean = true,
    /** Sinaliza "voltar a centralizar" (só tem efeito com segue desligado). */
    recentralizar: Int = 0,
    /** Tap numa feição das camadas → (id da camada, índice). */
    aoTocarFeicao: ((String, Int) -> Unit)? = null,
    /**
     * Tap numa feição das camadas → (id da camada, índice, lat, lon do
     * ponto tocado); tem prioridade sobre [aoTocarFeicao].
     */
    aoTocarFeicaoEm: ((String, Int, Double, Double) -> Unit)? = null,
    /** Toque simples no mapa → coordenada tocada; nulo = nada. */
    aoTocarMapa: ((Double, Double) -> Unit)? = null,
    /** true rotula os pontos salvos pelo nome. */
    nomesPontosSalvos: Boolean = false,
    /** false remove TODOS os rótulos (pontos + camadas). */
    nomesLigados: Boolean = true,
    /**
     * true (padrão) fecha o polígono em montagem (contorno de volta à
     * origem + preenchimento); false desenha os vértices numa POLILINHA
     * ABERTA.
     */
    edicaoFechada: Boolean = true,
    /** Rótulo desenhado junto à feição em montagem. */
    rotuloEdicao: String? = null,
    /**
     * Pedido de ENQUADRAR os pontos: cada versão nova enquadra uma vez
     * (um ponto → zoom 17; vários → caixa dos pontos); nulo = não mexe
     * no zoom.
     */
    enquadrar: Enquadrar? = null,
    /** Precisão radial do fix (m) p/ o círculo de incerteza; nulo = nenhum. */
    precisaoM: Float? = null,
    /** Rumo (graus) passado ao ícone do marcador; nulo = sem rumo. */
    rumoGraus: Float? = null,
    /** Estilo do marcador; nulo lê o estilo salvo. */
    marcador: MarcadorPosicao? = null,
) {
    val contexto = LocalContext.current
    // The offline files are listed once while this composable stays in composition. Files
    // installed meanwhile are not seen until it re-enters.
    val arquivosOffline = remember { MapasOffline.listar(contexto) }
    // The memory starts with the current recentralizar value, so the first update does not animate
    // back to the centre.
    val memoria = remember { MemoriaMapa(recentro = recentralizar) }
    val estiloMarcador = marcador ?: remember { MarcadorPosicao.ler(contexto) }
    var tipoMapa by remember {
        var inicial = lerTipoMapaSalvo(contexto)
        // Offline escolhido mas sem mapas baixados → mapa padrão.
        if (inicial == TipoMapa.OFFLINE && arquivosOffline.isEmpty()) {
            inicial = TipoMapa.PADRAO
        }
        mutableStateOf(inicial)
    }

    val modBox = if (preencherEspaco) modifier.fillMaxSize() else modifier.fillMaxWidth().height(altura)
    val modMapa = if (preencherEspaco) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(altura)

    Box(modBox) {
        AndroidView(
            factory = { ctx ->
                configurarOsmdroidSeNecessario(ctx)
                MapView(ctx).apply {
                    // The type is applied here and again in update. The key in memoria makes the
                    // second call return early.
                    aplicarTipo(this, tipoMapa, arquivosOffline, memoria)
                    setMultiTouchControls(true)
                    controller.setZoom(zoom)
                    val ponto = GeoPoint(lat, lon)
                    controller.setCenter(ponto)
                    // Ordem de desenho (baixo → cima): rastro, contorno,
                    // círculo, área, camadas, pontos salvos, polígono em
                    // edição e, por último, o MARCADOR de posição (guardado
                    // na memória para remover só ele nas atualizações).
                    if (aoTocarLongo != null || aoTocarMapa != null) {
                        // The touch overlay goes in first, at the bottom, so geometry with its own
                        // tap handler above it is reached first.
                        overlays.add(overlayDeToque(aoTocarLongo, aoTocarMapa))
                    }
                    trajeto?.takeIf { it.size >= 2 }?.let { rastro ->
                        overlays.add(linhaTrajeto(rastro.map { GeoPoint(it[0], it[1]) }))
                    }
                    contorno?.let { overlays.add(poligonoRestricao(it.map { p -> GeoPoint(p[0], p[1]) })) }
                    raioCirculoM?.let { raio ->
                        overlays.add(poligonoRestricao(Polygon.pointsAsCircle(ponto, raio)))
                    }
                    contornoArea?.takeIf { it.size >= 3 }?.let { area ->
                        overlays.add(
                            poligonoRestricao(area.map { p -> GeoPoint(p[0], p[1]) }, Triple(0x4C, 0xAF, 0x50))
                        )
                    }
                    desenharCamadasUsuario(this, camadasUsuario, aoTocarFeicao, nomesLigados, aoTocarFeicaoEm)
                    desenharPontosSalvos(this, pontosSalvos, aoTocarPonto, nomesPontosSalvos && nomesLigados)
                    verticesPoligonoEmEdicao?.let {
                        desenharPoligonoEmEdicao(this, it, aoMoverVertice, edicaoFechada, rotuloEdicao)
                    }
                    // The marker is added last so it draws above everything. Its overlays are kept
                    // so update can swap only them.
                    memoria.marcador = adicionarMarcadorPosicao(this, ponto, estiloMarcador, precisaoM, rumoGraus)
                }
            },
            modifier = modMapa.clip(RoundedCornerShape(if (preencherEspaco) 0.dp else Raios.elevado)),
            update = { mapa ->
                aplicarTipo(mapa, tipoMapa, arquivosOffline, memoria)
                val ponto = GeoPoint(lat, lon)
                if (seguirPosicao) {
                    // O centro acompanha a posição a cada atualização.
                    mapa.controller.setCenter(ponto)
                } else if (memoria.recentro != recentralizar) {
                    // Recentralizar explícito.
                    memoria.recentro = recentralizar
                    // A recentre happens only while not following and only once per new value of
                    // recentralizar.
                    mapa.controller.animateTo(ponto)
                }
                // Marcador SEM reconstruir o resto: a chave ignora rumo e
                // precisão (lat/lon só contam com o círculo); camadas/rastro/
                // área/nós são comparados por identidade do objeto lista.
                val chave = listOf<Any?>(
                    System.identityHashCode(camadasUsuario),
                    System.identityHashCode(pontosSalvos),
                    System.identityHashCode(trajeto),
                    System.identityHashCode(contorno),
                    System.identityHashCode(contornoArea),
                    System.identityHashCode(verticesPoligonoEmEdicao),
                    raioCirculoM?.let { it to (lat to lon) },
                    nomesLigados,
                    nomesPontosSalvos,
                    edicaoFechada,
                    rotuloEdicao,
                    aoTocarLongo != null,
                    aoTocarMapa != null,
                    aoTocarFeicao != null,
                    aoTocarFeicaoEm != null,
                )
                if (chave != memoria.chaveConteudo || memoria.marcador.isEmpty()) {
                    // The key compares lists by identity, not content. A new list with the same
                    // items redraws everything, while a list changed in place keeps the old
                    // drawing. An empty marker list also forces the full redraw.
                    memoria.chaveConteudo = chave
                    // Clearing also drops the touch overlay, so it is added again first. Every
                    // layer is then rebuilt in the same bottom-to-top order as in the factory.
                    mapa.overlays.clear()
                    if (aoTocarLongo != null || aoTocarMapa != null) {
                        mapa.overlays.add(overlayDeToque(aoTocarLongo, aoTocarMapa))
                    }
                    trajeto?.takeIf { it.size >= 2 }?.let {
                        mapa.overlays.add(linhaTrajeto(it.map { p -> GeoPoint(p[0], p[1]) }))
                    }
                    contorno?.let { mapa.overlays.add(poligonoRestricao(it.map { p -> GeoPoint(p[0], p[1]) })) }
                    raioCirculoM?.let {
                        mapa.overlays.add(poligonoRestricao(Polygon.pointsAsCircle(ponto, it)))
                    }
                    contornoArea?.takeIf { it.size >= 3 }?.let {
                        mapa.overlays.add(poligonoRestricao(it.map { p -> GeoPoint(p[0], p[1]) }, Triple(0x4C, 0xAF, 0x50)))
                    }
                    desenharCamadasUsuario(mapa, camadasUsuario, aoTocarFeicao, nomesLigados, aoTocarFeicaoEm)
                    desenharPontosSalvos(mapa, pontosSalvos, aoTocarPonto, nomesPontosSalvos && nomesLigados)
                    verticesPoligonoEmEdicao?.let {
                        desenharPoligonoEmEdicao(mapa, it, aoMoverVertice, edicaoFechada, rotuloEdicao)
                    }
                    memoria.marcador = adicionarMarcadorPosicao(mapa, ponto, estiloMarcador, precisaoM, rumoGraus = rumoGraus)
                } else {
                    // Conteúdo igual: refaz apenas o MARCADOR DE POSIÇÃO.
                    mapa.overlays.removeAll(memoria.marcador.toSet())
                    memoria.marcador = adicionarMarcadorPosicao(mapa, ponto, estiloMarcador, precisaoM, rumoGraus)
                    mapa.invalidate()
                    // Returning here skips the framing step below, unless a new framing version is
                    // still pending.
                    if (enquadrar == null || enquadrar.versao == memoria.enquadrado) return@AndroidView
                }
                // Enquadramento ÚNICO por versão: um ponto → zoom 17;
                // vários → caixa ampliada, aplicada no post() (depois do
                // layout da view).
                enquadrar?.let { enq ->
                    if (enq.versao != memoria.enquadrado && enq.pontos.isNotEmpty()) {
                        // The version is recorded before zooming, so each request frames only
                        // once, even across later updates.
                        memoria.enquadrado = enq.versao
                        val pts = enq.pontos
                        if (pts.size == 1) {
                            // A single point has no area to fit, so it gets a fixed zoom of 17
                            // with a 600 ms animation.
                            mapa.controller.animateTo(GeoPoint(pts[0][0], pts[0][1]), 17.0, 600L)
                        } else {
                            // The box takes north, east, south and west. Scaling by 1.35 leaves a
                            // margin so points on the edge stay visible.
                            val caixa = BoundingBox(
                                pts.maxOf { it[0] }, pts.maxOf { it[1] },
                                pts.minOf { it[0] }, pts.minOf { it[1] },
                            ).increaseByScale(1.35f)
                            // Fitting a box needs the view's measured size, so it is posted until
                            // after layout. Any failure there is ignored.
                            mapa.post { runCatching { mapa.zoomToBoundingBox(caixa, true) } }
                        }
                    }
                }
                mapa.invalidate()
            },
            // Libera o mapa ao sair da composição.
            onRelease = { mapa -> mapa.onDetach() },
        )

        SeletorTipoMapa(
            atual = tipoMapa,
            // Só oferece o offline se houver mapas baixados.
            temOffline = arquivosOffline.isNotEmpty(),
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            aoEscolher = { escolhido ->
                tipoMapa = escolhido
                salvarTipoMapa(contexto, escolhido)
            },
        )

        // Crédito da fonte de tiles em uso; no mapa padrão, o toque abre
        // a página de direitos autorais do OpenStreetMap.
        val tipoVivo = if (tipoMapa == TipoMapa.OFFLINE && arquivosOffline.isEmpty()) {
            TipoMapa.PADRAO
        } else {
            tipoMapa
        }
        val uriHandler = LocalUriHandler.current
        Text(
            text = creditoDoMapa(tipoVivo),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .background(CorCompose(0x99000000), RoundedCornerShape(topEnd = 6.dp))
                .clickable(
                    enabled = tipoVivo == TipoMapa.PADRAO,
                    onClickLabel = "Abrir os direitos autorais do OpenStreetMap",
                ) { runCatching { uriHandler.openUri("https://www.openstreetmap.org/copyright") } }
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = CorCompose.White,
            fontSize = 9.sp,
        )
    }
}

private fun creditoDoMapa(tipo: TipoMapa): String = when (tipo) {
    TipoMapa.PADRAO -> "© colaboradores do OpenStreetMap"
    TipoMapa.SATELITE -> "Imagem: Esri World Imagery (Esri, Maxar, Earthstar Geographics)"
    TipoMapa.OFFLINE -> "Mapa offline do aparelho (base IDE-Sisema/Governo de MG ou arquivo importado)"
}

/**
 * Fonte de satélite Esri World Imagery (zoom 0–19, tiles de 256 px).
 * A URL do serviço usa a ordem z/y/x.
 */
private val OrigemSatelite = object : OnlineTileSourceBase(
    "EsriWorldImagery",
    0, 19, 256, "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val z = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        // This service expects the zoom, then the row, then the column in the path.
        return "${FontesMapa.servidor?.let { "$it/tiles/esri/" } ?: baseUrl}$z/$y/$x"
    }
}
