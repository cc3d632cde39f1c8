/*
 * Renders the body of one extracted coordinate sequence's card, including its inclusion checkbox,
 * its name, its summary and its measurements. It also shows the check findings, chips for choosing
 * the shape and fuso, an expandable vertex table and the actions. The selection, the chosen shape
 * and the chosen fuso live in SnapshotStateMaps owned by the caller and keyed by sequence index,
 * so the chips and checkbox write to shared state rather than local state. Only the vertex-table
 * toggle is local. The "Ir até" action stores a target coordinate in the view model before calling
 * abrir with "coordenada".
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ConferenciaPoligonal
import br.com.ixvilix.pericia.documento.DocumentoGeo
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.Geometria

/**
 * Composable for one sequence at position index. It expects index to be a valid position in
 * resultado.sequencias, because the fuso chips read that list directly, and it expects medidas and
 * dist to match the forma passed in.
 */
@Composable
internal fun ColumnScope.ConteudoSequencia(
    seqMarcadas: SnapshotStateMap<Int, Boolean>,
    index: Int,
    sequencia: ExtratorDocumento.Sequencia,
    forma: DocumentoGeo.Forma,
    medidas: Geometria.Medidas?,
    dist: Double?,
    resultado: ExtratorDocumento.Resultado,
    documento: Documento,
    formas: SnapshotStateMap<Int, DocumentoGeo.Forma>,
    fusosSeq: SnapshotStateMap<Int, Int>,
    vm: CapturaViewModel,
    abrir: (String) -> Unit,
) {
        Row(verticalAlignment = Alignment.Top) {
            // A missing map entry counts as checked, so a sequence is shown as included until the
            // user explicitly unticks it and stores false.
            Checkbox(
                checked = seqMarcadas[index] != false,
                onCheckedChange = { seqMarcadas[index] = it },
                colors = CheckboxDefaults.colors(
                    checkedColor = Cores.bom,
                )
            )
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only POLIGONO gets the polygon icon; every other Forma value falls back to
                    // the tape icon.
                    DesenharIcone(
                        if (forma == DocumentoGeo.Forma.POLIGONO) IconeGaveta.POLIGONO else IconeGaveta.TRENA,
                        Cores.bomClaro,
                        20.dp
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        sequencia.nome,
                        color = Cores.texto,
                        fontSize = Tipos.corpo,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The one-line summary comes from ConferenciaPoligonal.resumo, so it changes with
                // the chosen forma as well as with the sequence.
                Text(
                    ConferenciaPoligonal.resumo(
                        sequencia,
                        forma
                    ), color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp
                )

                sequencia.nota?.let {
                    Text(it, color = Cores.bomClaro, fontSize = Tipos.detalhe, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
                }

                // When medidas is null, the card shows no measurement line, no crossing warning
                // and no "Ir até" action below.
                if (medidas != null) {
                    // A polygon shows area plus perimeter, while any other forma reuses the
                    // perimeter value labelled as a length.
                    val textoMedida = if (forma == DocumentoGeo.Forma.POLIGONO) {
                        "${medidas.areaFormatada()} · perímetro ${medidas.perimetroFormatado()}"
                    } else {
                        "Comprimento ${medidas.perimetroFormatado()}"
                    }
                    Text(
                        textoMedida,
                        color = Cores.bomClaro,
                        fontSize = Tipos.corpoPequeno,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The crossing warning appears only for polygons whose medidas report
                    // contornoValido as false, meaning the outline intersects itself.
                    if (forma == DocumentoGeo.Forma.POLIGONO && !medidas.contornoValido) {
                        Text(
                            "⚠ Os lados se cruzam: a ordem dos vértices lida no PDF pode estar trocada. Confira no original.",
                            color = Cores.atencaoClaro,
                            fontSize = Tipos.detalhe,
                            lineHeight = 16.sp,
                        )
                    }
                }
                // textoDistancia returning null hides the distance line entirely.
                textoDistancia(dist)?.let {
                    Text(it, color = Cores.texto, fontSize = Tipos.detalhe)
                }

                // conferência da sequência com os fatos extraídos do documento
                val conferencias = remember(sequencia, forma, resultado.fatos) {
                    // The checks rerun only when the sequence, the forma or the document facts
                    // change, so picking a different shape chip recomputes them.
                    ConferenciaPoligonal.conferir(sequencia, forma, resultado.fatos)
                }
                if (conferencias.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // Each finding becomes a row with a 16dp symbol column, so wrapped text stays
                    // aligned past the symbol.
                    conferencias.forEach { achado ->
                        val (simbolo, cor) = when (achado.nivel) {
                            ConferenciaPoligonal.Nivel.OK -> "✓" to Cores.bomClaro
                            ConferenciaPoligonal.Nivel.ATENCAO -> "⚠" to Cores.atencaoClaro
                            ConferenciaPoligonal.Nivel.INFO -> "•" to Cores.textoFraco
                        }
                        Row(Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
                            Text(
                                simbolo,
                                color = cor,
                                fontSize = Tipos.detalhe,
                                modifier = Modifier.width(16.dp),
                            )
                            // INFO findings use the faint text colour, while OK and ATENCAO text
                            // takes the same colour as their symbol.
                            Text(
                                achado.texto,
                                color = if (achado.nivel == ConferenciaPoligonal.Nivel.INFO) Cores.textoFraco else cor,
                                fontSize = Tipos.detalhe,
                                lineHeight = 16.sp,
                            )
                        }
                    }
                }
                // escolha da leitura geométrica (forma + fuso)
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip is drawn per Forma value, and the chip equal to forma is the
                    // highlighted one. A click writes formas[index], and the new choice returns
                    // through the caller as the forma argument.
                    DocumentoGeo.Forma.values().forEach { f ->
                        ChipPilula(
                            f.rotulo,
                            forma == f,
                            onClick = { formas[index] = f })
                    }
                    // Fuso chips appear only when more than one fuso is possible. With no entry in
                    // fusosSeq, the first possible fuso is shown as selected. For example, with
                    // possibilities [22, 23] and nothing stored, the 22 chip is highlighted until
                    // a click stores 23.
                    if (resultado.sequencias[index].fusosPossiveis.size > 1) {
                        resultado.sequencias[index].fusosPossiveis.forEach { fuso ->
                            val selecionado = (fusosSeq[index]
                                ?: resultado.sequencias[index].fusosPossiveis.first()) == fuso
                            ChipPilula(
                                "Fuso $fuso",
                                selecionado,
                                onClick = { fusosSeq[index] = fuso })
                        }
                    }
                }

                // memória de auditoria: vértice a vértice
                val guiaAberta = remember(documento.id, index) { mutableStateOf(false) }
                // guiaAberta is remembered per document id and index, so it starts closed for
                // another document or position and survives recomposition otherwise.
                if (guiaAberta.value) {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "Vértice",
                            color = Cores.textoFraco,
                            fontSize = 11.sp,
                            modifier = Modifier.width(56.dp)
                        )
                        Text(
                            "Coordenada",
                            color = Cores.textoFraco,
                            fontSize = 11.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Text("Lado", color = Cores.textoFraco, fontSize = 11.sp)
                    }
                    // Each vertex row shows name, coordinate and side length, with a dash when
                    // ladoM is null, such as where no side is given for a vertex.
                    ConferenciaPoligonal.vertices(sequencia, forma).forEach { v ->
                        Row(
                            Modifier.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Mono(v.nome, Cores.texto, 11, Modifier.width(56.dp))
                            Mono(v.coordenada, Cores.texto, 11, Modifier.weight(1f))
                            Mono(
                                v.ladoM?.let { ConferenciaPoligonal.fmtDist(it) } ?: "—",
                                Cores.textoFraco,
                                11,
                            )
                        }
                    }
                    // Only the first vertex's trecho is shown, capped at three lines, to point to
                    // where the sequence begins in the PDF text.
                    sequencia.vertices.firstOrNull()?.trecho?.let { trecho ->
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Trecho do PDF onde começa: $trecho",
                            color = Cores.textoFraco,
                            fontSize = Tipos.detalhe,
                            lineHeight = 16.sp,
                            maxLines = 3,
                        )
                    }
                }

                Row(
                    Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The target must be set in the view model before abrir runs, so the
                    // coordinate screen opens with the centroid and the sequence name already
                    // stored.
                    if (medidas != null) {
                        AcaoTexto(
                            "Ir até",
                            onClick = {
                                vm.definirAlvoCoordenada(
                                    medidas.centroLat,
                                    medidas.centroLon,
                                    sequencia.nome
                                )
                                abrir("coordenada")
                            })
                    }
                    // The label and the table visibility both read guiaAberta, so one click flips
                    // both together.
                    AcaoTexto(
                        if (guiaAberta.value) "Ocultar vértices" else "Ver vértices",
                        onClick = { guiaAberta.value = !guiaAberta.value })
                }
            }
        }
    }
