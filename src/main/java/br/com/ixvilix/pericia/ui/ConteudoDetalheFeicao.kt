/*
 * Renders, in Compose, the body of a detail sheet for one map feature. It shows a header with the
 * layer colour and paging between the layer's features, then the big measurement figures, the
 * distance and centre coordinates, and action buttons. Below those come the overlap with
 * restrictive layers (computed on demand), the file attributes, creation of a buffer strip,
 * export, and layer management. All data, the MutableState holders that this code reads and
 * writes, and the callbacks for paging, framing, vertex editing, going to a point and closing come
 * in through the constructor. Work with side effects (overlap, buffer, export, deletion) goes
 * through CapturaViewModel. The only local state is the buffer width text and the outside-only
 * toggle, and both reset when the layer or feature index changes.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.Utm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon

import java.util.Locale

/** Conteúdo da folha de detalhe de uma feição (DetalheFeicao). */
internal class ConteudoDetalheFeicao(
    private val medidas: Geometria.Medidas?,
    private val atributos: Map<String, String>,
    private val utmCentro: Utm.Coordenada?,
    private val calculandoState: MutableState<Boolean>,
    private val escopo: CoroutineScope,
    private val geom: Geometry,
    private val vm: CapturaViewModel,
    private val sobreposicoesState: MutableState<List<Triple<String, Double, Double>>?>,
    private val lida: CamadaLida,
    private val indice: Int,
    private val nome: String,
    private val aoTrocarIndice: (Int) -> Unit,
    private val distanciaState: State<Double?>,
    private val aoEnquadrar: (List<DoubleArray>) -> Unit,
    private val aoEditarVertices: (List<DoubleArray>, Boolean) -> Unit,
    private val aoIrAte: (Double, Double, String?) -> Unit,
    private val contexto: Context,
    private val confirmarExclusaoState: MutableState<Boolean>,
    private val aoFechar: () -> Unit,
    private val renomeandoState: MutableState<Boolean>
) {
    /**
     * Called as instance(scope) from inside a Column. It draws the sections top to bottom, each
     * behind its own condition, so everything that needs medidas disappears when it is null, while
     * actions, attributes, buffer, export and layer controls still show.
     */
    @Composable
    operator fun invoke(
        folha: ColumnScope
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A small square swatch filled with the layer's own RGB colour, so the header matches
            // how the layer is drawn.
            Box(
                Modifier
                    .size(14.dp)
                    .background(
                        Color(lida.camada.corR, lida.camada.corG, lida.camada.corB),
                        RoundedCornerShape(4.dp)
                    )
            )
            Spacer(Modifier.width(8.dp))
            // listOfNotNull drops the type label when medidas or its label is null, leaving only
            // the quoted layer name. Otherwise the two parts are joined with a middle dot.
            Text(
                listOfNotNull(
                    medidas?.tipo?.rotulo,
                    "camada “${lida.camada.nome}”"
                ).joinToString(" · "),
                Modifier.weight(1f),
                color = Cores.textoFraco,
                fontSize = 13.5.sp
            )
            // Paging appears only when the layer has two or more features. Each arrow is both
            // greyed out and disabled at its end, so aoTrocarIndice always receives an index
            // inside 0..lastIndex.
            if (lida.feicoes.size > 1) {
                Text(
                    "‹",
                    color = if (indice > 0) Cores.texto else Cores.linha,
                    fontSize = 24.sp,
                    modifier = Modifier
                        .clickable(
                            enabled = indice > 0,
                            onClick = { aoTrocarIndice(indice - 1) }
                        )
                        .padding(horizontal = 10.dp)
                )
                // Shows a 1-based position: index 0 of a 3-feature layer reads "1/3".
                Text(
                    "${indice + 1}/${lida.feicoes.size}",
                    color = Cores.textoFraco,
                    fontSize = 13.sp
                )
                Text(
                    "›",
                    color = if (indice < lida.feicoes.lastIndex) Cores.texto else Cores.linha,
                    fontSize = 24.sp,
                    modifier = Modifier
                        .clickable(
                            enabled = indice < lida.feicoes.lastIndex,
                            onClick = { aoTrocarIndice(indice + 1) }
                        )
                        .padding(horizontal = 10.dp)
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Números grandes.
        if (medidas != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Picks the big figures by geometry type: polygons get area and perimeter side by
                // side, lines get length, and every other type falls to the point branch, which
                // shows latitude and longitude.
                when (medidas.tipo) {
                    Geometria.Tipo.POLIGONO -> {
                        // The Brazilian locale gives dot grouping and a decimal comma. For
                        // example, areaHa 1.23456 prints "1,2346 ha" and areaM2 12345.6 prints
                        // "12.346 m²".
                        NumeroGrande(
                            "ÁREA",
                            String.format(
                                Locale("pt", "BR"),
                                "%,.4f ha",
                                medidas.areaHa
                            ),
                            String.format(Locale("pt", "BR"), "%,.0f m²", medidas.areaM2),
                            Modifier.weight(1f)
                        )
                        NumeroGrande(
                            "PERÍMETRO",
                            medidas.perimetroFormatado(),
                            "${medidas.vertices} vértices",
                            Modifier.weight(1f)
                        )
                    }

                    // For a line, perimetroFormatado is reused as the length figure.
                    Geometria.Tipo.LINHA ->
                        NumeroGrande(
                            "COMPRIMENTO",
                            medidas.perimetroFormatado(),
                            "${medidas.vertices} vértices",
                            Modifier.weight(1f)
                        )

                    else -> NumeroGrande(
                        "PONTO",
                        String.format(Locale.US, "%.6f", medidas.centroLat),
                        String.format(Locale.US, "%.6f", medidas.centroLon),
                        Modifier.weight(1f)
                    )
                }
            }
        }

        // Distância, informações do local e o centro em UTM e em graus.
        if (medidas != null) {
            // Shown only when a distance exists and is not NaN. Exactly 0.0 is read as being
            // inside the area and gets the attention colour; any other value is shown as a
            // distance away.
            distanciaState.value?.takeIf { !it.isNaN() }?.let { d ->
                Text(
                    if (d == 0.0) "Você está dentro desta área"
                    else "A ${Geometria.formatarDistancia(d)} de você",
                    color = if (d == 0.0) Cores.atencaoClaro else Cores.bomClaro,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            // The "no_local" attribute, when present, gets its own card above the coordinates, in
            // addition to appearing in the attribute table below.
            atributos["no_local"]?.let { noLocal ->
                CartaoPainel(Modifier.padding(top = 8.dp), 10.dp) {
                    Text(noLocal, color = Cores.texto, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The heading says coordinate for points and centre for every other type, because for
            // a point the centre is the point itself.
            TituloFolha(
                if (medidas.tipo == Geometria.Tipo.PONTO) "COORDENADA (SIRGAS 2000)"
                else "CENTRO (SIRGAS 2000)"
            )
            // The UTM line is drawn only when a UTM centre was supplied. The degree line below
            // always prints with Locale.US, so the comma separates latitude from longitude instead
            // of acting as a decimal mark.
            utmCentro?.let { Mono(it.formatado(), Cores.texto, 13) }
            Mono(
                String.format(Locale.US, "%.6f, %.6f", medidas.centroLat, medidas.centroLon),
                Cores.textoFraco,
                13
            )
            // Warns only for polygons whose contorno is flagged invalid. The figures above are
            // still shown.
            if (medidas.tipo == Geometria.Tipo.POLIGONO && !medidas.contornoValido) {
                Text(
                    "⚠ O contorno desta feição se cruza (vértices fora de ordem). " +
                            "A área mostrada é a do contorno corrigido; confira os " +
                            "vértices na origem antes de usar.",
                    color = Cores.atencaoClaro,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            // States the area convention and the UTM zone number from medidas for every polygon.
            if (medidas.tipo == Geometria.Tipo.POLIGONO) {
                Text(
                    "Área plana em UTM SIRGAS 2000, fuso ${medidas.zonaUtm} — " +
                            "a mesma convenção de CAR e memorial.",
                    color = Cores.textoFraco,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // Ações.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            AcaoPilula(
                IconeGaveta.MAPA,
                "Ver no mapa",
                onClick = { aoEnquadrar(todosOsPontos(listOf(geom))) }
            )
            // Editar vértices: só polígono sem furos ou linha.
            when {
                // Vertex editing is offered only for a polygon without holes or for a LineString.
                // Holed polygons, points and any other geometry class reach else and get no
                // button.
                geom is Polygon && geom.numInteriorRing == 0 ->
                    AcaoPilula(
                        IconeGaveta.POLIGONO,
                        "Editar vértices",
                        onClick = {
                            aoEditarVertices(
                                geom.exteriorRing.coordinates
                                    .dropLast(1) // JTS repete o fecho
                                    .map { doubleArrayOf(it.y, it.x) },
                                true
                            )
                        }
                    )
                // A line passes every coordinate, with no closing point to drop, and the flag
                // false. Each vertex becomes an array with y first and x second, as in the polygon
                // branch.
                geom is LineString ->
                    AcaoPilula(
                        IconeGaveta.POLIGONO,
                        "Editar vértices",
                        onClick = {
                            aoEditarVertices(
                                geom.coordinates.map { doubleArrayOf(it.y, it.x) },
                                false
                            )
                        }
                    )

                else -> Unit
            }
            // Ir até o centro da feição.
            if (medidas != null) {
                // Passes the centre and the feature name to the caller, and only when measures
                // exist to supply that centre.
                AcaoPilula(
                    IconeGaveta.ALVO,
                    "Ir até",
                    onClick = {
                        aoIrAte(medidas.centroLat, medidas.centroLon, nome)
                    }
                )
            }
            // The tap does nothing when medidas is null. Otherwise it builds a plain-text message
            // with the name, UTM (if any), degrees, area and perimeter for polygons, and a map
            // search URL.
            AcaoPilula(
                IconeGaveta.LINK,
                "Enviar localização",
                onClick = {
                    medidas?.let { m ->
                        val mensagem = buildString {
                            appendLine(nome)
                            utmCentro?.let { appendLine(it.formatado()) }
                            appendLine(
                                String.format(
                                    Locale.US,
                                    "%.6f, %.6f",
                                    m.centroLat,
                                    m.centroLon
                                )
                            )
                            if (m.tipo == Geometria.Tipo.POLIGONO) {
                                // Only polygons get the area and perimeter line; lines and points
                                // skip it.
                                appendLine("Área: ${m.areaFormatada()} · Perímetro: ${m.perimetroFormatado()}")
                            }
                            // The coordinates here go through Double's default string form, which
                            // always uses a dot and full precision, unlike the six-decimal line
                            // above.
                            append("https://www.google.com/maps/search/?api=1&query=${m.centroLat},${m.centroLon}")
                        }
                        // Hands the context, an empty list, the name as title and the message to
                        // Exportador.compartilhar.
                        Exportador.compartilhar(contexto, emptyList(), nome, mensagem)
                    }
                }
            )
        }

        // Sobreposição com camadas restritivas (só polígonos), calculada sob
        // demanda com as camadas do pacote instalado e da consulta online.
        if (medidas?.tipo == Geometria.Tipo.POLIGONO) {
            // The overlap section exists only for polygons.
            TituloFolha("SOBREPOSIÇÃO COM RESTRIÇÕES")
            // Read once so the when below and the disclaimer after it work from the same value.
            val sobre = sobreposicoesState.value
            // Branch order matters. While calculating, the progress text wins even if an older
            // result exists. null means never computed and shows the button, an empty list means
            // no overlap, and anything else is listed.
            when {
                calculandoState.value -> Text(
                    "Consultando as camadas em volta do polígono…",
                    color = Cores.textoFraco,
                    fontSize = Tipos.corpoPequeno
                )

                // The flag is set before launching so the next recomposition already shows the
                // progress text. Inside the coroutine, the result is written before the flag is
                // cleared, so the list is ready when the text goes away.
                sobre == null -> AcaoPilula(
                    IconeGaveta.CAMADAS,
                    "Calcular sobreposição",
                    onClick = {
                        calculandoState.value = true
                        escopo.launch {
                            sobreposicoesState.value =
                                calcularSobreposicoes(geom, vm)
                            calculandoState.value = false
                        }
                    }
                )

                sobre.isEmpty() -> Text(
                    "Nenhuma das camadas consultadas (pacote instalado + " +
                            "consulta online) cai dentro deste polígono.",
                    color = Cores.bomClaro,
                    fontSize = Tipos.corpoPequeno,
                    lineHeight = 20.sp
                )

                else -> {
                    // Each triple is destructured in order as label, overlap area in m², and
                    // fraction of the feature.
                    sobre.forEach { (rotulo, areaM2, fracao) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    rotulo,
                                    color = Cores.texto,
                                    fontSize = Tipos.corpoPequeno
                                )
                                // Barra da fração da feição que cai na camada.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp)
                                        .height(6.dp)
                                        .background(Cores.linha, RoundedCornerShape(3.dp))
                                ) {
                                    // The fraction is clamped to 0.02..1, so an overlap of 0.001
                                    // still shows a thin sliver and any value above 1 fills the
                                    // bar without overflowing.
                                    Box(
                                        Modifier
                                            .fillMaxWidth(
                                                fracao.toFloat().coerceIn(0.02f, 1f)
                                            )
                                            .height(6.dp)
                                            .background(
                                                Cores.alertaClaro,
                                                RoundedCornerShape(3.dp)
                                            )
                                    )
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    Geometria.formatarArea(areaM2),
                                    color = Cores.alertaClaro,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // "%%" is a literal percent sign. A fraction of 0.1234 prints
                                // "12,3%" with the Brazilian decimal comma.
                                Text(
                                    String.format(
                                        Locale("pt", "BR"),
                                        "%.1f%%",
                                        fracao * 100
                                    ),
                                    color = Cores.textoFraco,
                                    fontSize = 12.5.sp
                                )
                            }
                        }
                    }
                }
            }
            // The disclaimer follows any computed result, including an empty one, but not before
            // the first calculation.
            if (sobre != null) {
                Text(
                    "Indício pelas camadas disponíveis (data de extração de " +
                            "cada uma). Não substitui a análise no IDE-Sisema.",
                    color = Cores.textoFraco,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // Only the first 20 entries, in the map's iteration order, are listed, and blank values
        // show a dash.
        if (atributos.isNotEmpty()) {
            TituloFolha("ATRIBUTOS DO ARQUIVO")
            atributos.entries.take(20).forEach { (chave, valor) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        chave,
                        modifier = Modifier.weight(0.4f),
                        color = Cores.textoFraco,
                        fontSize = 13.sp
                    )
                    Text(
                        valor.ifBlank { "—" },
                        modifier = Modifier.weight(0.6f),
                        color = Cores.texto,
                        fontSize = 13.sp
                    )
                }
            }
            // Counts the hidden rest: a map with 27 entries adds "… e mais 7 campos".
            if (atributos.size > 20) {
                Text(
                    "… e mais ${atributos.size - 20} campos (vão junto na " +
                            "exportação).",
                    color = Cores.textoFraco,
                    fontSize = 12.5.sp
                )
            }
        }

        // Faixa em volta (buffer), com largura livre em metros.
        TituloFolha("FAIXA EM VOLTA (BUFFER)")
        // Both values are remembered under the layer id and feature index, so paging to another
        // feature resets the width to "30" and the toggle to its default. The toggle starts on
        // only for polygons.
        var larguraTexto by remember(lida.camada.id, indice) { mutableStateOf("30") }
        var soPorFora by remember(lida.camada.id, indice) {
            mutableStateOf(medidas?.tipo == Geometria.Tipo.POLIGONO)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip is selected only on an exact text match, so typing "30.0" leaves every chip
            // unselected. "10000" is labelled as 10 km.
            listOf("15", "30", "50", "100", "500", "10000").forEach { m ->
                ChipPilula(
                    if (m == "10000") "10 km" else "$m m",
                    larguraTexto == m,
                    onClick = { larguraTexto = m }
                )
            }
        }
        // Keeps only digits, commas and dots, so typing "1a5" leaves "15" and pasting "-5" leaves
        // "5".
        OutlinedTextField(
            value = larguraTexto,
            onValueChange = { larguraTexto = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            label = { Text("Largura (m)") },
            singleLine = true
        )
        // The toggle is drawn only for polygons. For other types soPorFora keeps its initial
        // false.
        if (medidas?.tipo == Geometria.Tipo.POLIGONO) {
            LinhaChave(
                "Só a faixa por fora (sem a área)",
                descricao = null,
                marcado = soPorFora,
                aoMudar = { soPorFora = !soPorFora }
            )
        }
        // A comma is turned into a dot before parsing. "12,5" becomes 12.5, while "1.2.3", "0" and
        // anything above 50 000 give null, which disables the button and shows the prompt.
        val largura = larguraTexto.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it > 0 && it <= 50_000.0 }
        // onClick re-checks largura because the lambda captures this composition's value.
        // runCatching turns any exception from Geometria.faixa into null, which is treated like an
        // empty result.
        BotaoLargo(
            texto = largura?.let { "Criar faixa de ${Geometria.formatarDistancia(it)} no mapa" }
                ?: "Informe a largura",
            enabled = largura != null,
            modifier = Modifier.padding(top = 6.dp),
            onClick = {
                val l = largura ?: return@BotaoLargo
                val faixa = runCatching { Geometria.faixa(geom, l, soPorFora) }.getOrNull()
                if (faixa == null || faixa.isEmpty) {
                    vm.avisar("Não foi possível gerar a faixa desta feição.")
                } else {
                    // Adds a new map layer holding one feature. The layer name keeps only the
                    // first 30 characters of nome, and the width is stored with one decimal and a
                    // dot.
                    vm.feicoesParaMapa(
                        nomeCamada = "Faixa ${Geometria.formatarDistancia(l)} · ${nome.take(30)}",
                        feicoes = listOf(
                            faixa to mapOf(
                                "name" to "Faixa de ${Geometria.formatarDistancia(l)} de $nome",
                                "largura_m" to String.format(Locale.US, "%.1f", l),
                                "origem" to nome
                            )
                        )
                    )
                }
            }
        )
        // Reminds the user that the strip is measured from the drawn line itself.
        Text(
            "A faixa parte do traço desenhado. APP de curso d'água conta da " +
                    "borda da calha do leito regular (Lei 12.651/2012, art. 4º, I): " +
                    "se o traço é o eixo do rio, some metade da largura do rio.",
            color = Cores.textoFraco,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 4.dp)
        )

        // Exportar.
        TituloFolha("EXPORTAR")
        Text("Esta feição", color = Cores.textoFraco, fontSize = 13.sp)
        // Exports only this feature, pairing geom with its attributes. The format picked in the
        // row arrives as it.
        LinhaFormatos(
            onEscolher = { vm.exportarFeicoes(nome, listOf(geom to atributos), it) }
        )
        // Whole-layer export is offered only when the layer has more than one feature. It uses the
        // layer name and every feature of the layer.
        if (lida.feicoes.size > 1) {
            Spacer(Modifier.height(4.dp))
            Text(
                "A camada inteira (${lida.feicoes.size} feições)",
                color = Cores.textoFraco,
                fontSize = 13.sp
            )
            LinhaFormatos(
                onEscolher = {
                    vm.exportarFeicoes(lida.camada.nome, lida.feicoes, it)
                }
            )
        }

        TituloFolha("CAMADA")
        // The switch shows lida.camada.mostrarRotulos and asks the view model to store its
        // inverse. The switch changes only when a new lida reaches this sheet.
        LinhaChave(
            "Nomes desta camada no mapa",
            descricao = null,
            marcado = lida.camada.mostrarRotulos,
            aoMudar = {
                vm.definirRotulosCamadaUsuario(lida.camada.id, !lida.camada.mostrarRotulos)
            }
        )
        Row(
            Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Renaming only raises renomeandoState; nothing else happens here.
            AcaoTexto("Renomear camada", onClick = { renomeandoState.value = true })
            // Deletion takes two taps. The first sets the confirm flag, which changes the label.
            // The second deletes the layer through the view model and then closes the sheet via
            // aoFechar.
            AcaoTexto(
                if (confirmarExclusaoState.value) "Confirmar exclusão da camada?"
                else "Excluir camada",
                cor = Cores.alertaClaro,
                onClick = {
                    if (confirmarExclusaoState.value) {
                        vm.excluirCamadaUsuario(lida.camada.id)
                        aoFechar()
                    } else confirmarExclusaoState.value = true
                }
            )
        }

    }
}

/** Camadas restritivas que a feição sobrepõe: rótulo, área (m²) e fração da feição. */
private suspend fun calcularSobreposicoes(
    geom: Geometry,
    vm: CapturaViewModel
): List<Triple<String, Double, Double>> {
    // A plain pass-through to vm.sobrepostos. Being suspend, it must run inside a coroutine, which
    // is why the button above launches it in escopo.
    return vm.sobrepostos(geom)
}
