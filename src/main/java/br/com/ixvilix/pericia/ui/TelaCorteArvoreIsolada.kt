/*
 * Estimates the solid wood volume of one or more isolated trees from trunk girth or diameter,
 * height and a form factor, converts it to stacked volume, and prices the forest fee from the view
 * model's fee table. Inputs live in saveable Compose state, and every derived value (DAP, form
 * factor, volume, stacked volume, fee code, fee) is recomputed on each recomposition before the
 * layout reads it. Save and share buttons appear only once a volume exists. LinhaDeslizante is the
 * shared label-plus-slider row that every numeric input uses.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.florestal.CorteArvoreIsolada
import br.com.ixvilix.pericia.florestal.Dendrometria
import br.com.ixvilix.pericia.florestal.FatorFormaPreset
import br.com.ixvilix.pericia.florestal.OrigemArvoreIsolada
import br.com.ixvilix.pericia.taxas.TaxaUfemg

import java.util.Calendar
import java.util.Locale
import kotlin.math.round

// Corte de árvore isolada: autorização simplificada (Decreto nº 47.749/2019).
// Volume por cilindro × fator de forma (técnica dendrométrica); o IEF não publica fator de forma.
// Estereagem nativa: fator 1 m³ = 1,5 st da Res. Conjunta SEMAD/IEF nº 3.102/2021, Anexo I, item 2.1.

// Aceita vírgula como separador decimal.
private fun String.numero(): Double? = trim().replace(',', '.').toDoubleOrNull()

/**
 * Screen for a single cut request. State flows one way: chips, sliders and text fields write
 * state, the derived values below are rebuilt from it, and the cards and texts read those values.
 * voltar is handed to the header for navigation back.
 */
@Composable
fun TelaCorteArvoreIsolada(vm: CapturaViewModel, voltar: () -> Unit) {
    // Held for Exportador.compartilhar, which runs inside a click lambda where composition locals
    // cannot be read.
    val contexto = LocalContext.current
    // Null until the view model provides a table; while null the fee card stays hidden and no fee
    // is computed.
    val tabela by vm.tabelaTaxas.collectAsState()
    var origem by rememberSaveable { mutableStateOf(OrigemArvoreIsolada.NATIVA) }
    var biomaOuEspecie by rememberSaveable { mutableStateOf("") }
    var medida by rememberSaveable { mutableStateOf(MedidaTronco.CAP) }
    // Holds either CAP or DAP in cm, depending on medida. The default of 60 is read as a 60 cm
    // CAP.
    var capOuDapCm by rememberSaveable { mutableStateOf(60f) }
    var alturaM by rememberSaveable { mutableStateOf(8f) }
    var quantidade by rememberSaveable { mutableStateOf(1) }
    // Nullable. When it is null or OUTRO, the form factor comes from the typed text instead of a
    // preset value.
    var presetEscolhido by rememberSaveable { mutableStateOf<FatorFormaPreset?>(FatorFormaPreset.NATIVA_FLORESTA_ABERTA) }
    var fatorFormaManualTexto by rememberSaveable { mutableStateOf("") }
    var produtoMadeira by rememberSaveable { mutableStateOf(false) } // false = lenha

    // The formula always takes DAP, so a CAP reading is converted through Dendrometria first and a
    // DAP reading passes through unchanged.
    val dap = if (medida == MedidaTronco.CAP) Dendrometria.dapDeCap(capOuDapCm.toDouble()) else capOuDapCm.toDouble()
    // A preset supplies its fixed valor. OUTRO or null falls back to the typed text, where "0,65"
    // parses to 0.65 and "abc" gives null.
    val forma = presetEscolhido?.takeUnless { it == FatorFormaPreset.OUTRO }?.valor ?: fatorFormaManualTexto.numero()
    // Keyed on the three inputs only, because quantity is applied outside. The result is null when
    // DAP, height or form factor is not positive or the factor did not parse. The forma!!
    // assertion holds because the positive check has already proven forma non-null.
    val volumeUma = remember(dap, alturaM, forma) {
        if (dap > 0 && alturaM > 0f && (forma ?: 0.0) > 0.0) CorteArvoreIsolada.volumeM3(dap, alturaM.toDouble(), forma!!) else null
    }
    // Scales the per-tree volume by the tree count, so 0.25 m³ with 4 trees gives 1.0 m³. A null
    // volume stays null.
    val volume = volumeUma?.times(quantidade)
    // The result may be null, and the card, saved text and shared text then omit stacked volume.
    val estereo = volume?.let { CorteArvoreIsolada.estereo(it, origem) }

    // Picks one of four fee codes from origin and product: nativa with lenha gives "1.02", nativa
    // with madeira gives "2.02", plantada with lenha gives "1.00", and plantada with madeira gives
    // "2.00".
    val codigoTaxa = when {
        origem == OrigemArvoreIsolada.NATIVA && produtoMadeira -> "2.02"
        origem == OrigemArvoreIsolada.NATIVA -> "1.02"
        produtoMadeira -> "2.00"
        else -> "1.00"
    }
    // Copied into a local because a delegated property cannot be smart-cast; the null checks below
    // rely on this local.
    val tab = tabela
    // If the table has no item with this code, taxaItem is null and the fee card is not shown at
    // all.
    val taxaItem = tab?.taxaFlorestal?.firstOrNull { it.codigo == codigoTaxa }
    // A fee exists only when a volume, a matching item and the table are all present; otherwise it
    // is null and shown as "—".
    val taxa = if (volume != null && taxaItem != null && tab != null) {
            TaxaUfemg.calcular(taxaItem, volume, tab.valorUfemg)
        } else null

    // The header stays fixed while the weighted inner column takes the remaining height and
    // scrolls.
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Corte de árvore isolada", voltar)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {

            // Origem: muda o preset de fator de forma padrão e o texto de estereagem.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching origin also resets the preset to that origin's default, which discards
                // a manual OUTRO choice. The typed factor text is kept, though.
                OrigemArvoreIsolada.entries.forEach { item ->
                    Box(Modifier.weight(1f)) {
                        ChipPilula(if (item == OrigemArvoreIsolada.NATIVA) "Nativa" else "Plantada", origem == item) {
                            origem = item
                            presetEscolhido = if (item == OrigemArvoreIsolada.NATIVA) {
                                FatorFormaPreset.NATIVA_FLORESTA_ABERTA
                            } else {
                                FatorFormaPreset.EUCALIPTO
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Used only in the shared text. It feeds neither the calculation nor the saved history
            // entry.
            OutlinedTextField(
                value = biomaOuEspecie,
                onValueChange = { biomaOuEspecie = it },
                label = { Text(if (origem == OrigemArvoreIsolada.NATIVA) "Espécie ou bioma (opcional)" else "Espécie plantada (ex.: eucalipto)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(16.dp))
            // Medida do tronco: CAP (fita métrica) ou DAP (a que entra na fórmula).
            // Trocar converte o valor digitado, para não perder o que já foi medido.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds one chip per MedidaTronco entry. Selecting a chip rewrites the stored
                // number as well as the mode.
                MedidaTronco.entries.forEach { item ->
                    Box(Modifier.weight(1f)) {
                        ChipPilula(
                            if (item == MedidaTronco.CAP) "CAP (fita)" else "DAP (diâmetro)",
                            medida == item,
                        ) {
                            // Tapping the chip already selected does nothing, so the value is not
                            // converted twice.
                            if (item != medida) {
                                // Converts through the current DAP and clamps into the target
                                // slider range. For example, DAP 19.1 cm switched to CAP becomes
                                // 19.1 × π ≈ 60.0 cm, and a 500 cm result would be clamped to 400.
                                capOuDapCm = if (item == MedidaTronco.DAP) {
                                    dap.toFloat().coerceIn(5f, 130f)
                                } else {
                                    (dap * Math.PI).toFloat().coerceIn(16f, 400f)
                                }
                                medida = item
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // These ranges must match the clamps in the toggle above. Otherwise a converted value
            // could fall outside the slider.
            val faixaMedida = if (medida == MedidaTronco.CAP) 16f..400f else 5f..130f
            // Whole centimetres only. In CAP mode the label also shows the derived DAP to one
            // decimal.
            LinhaDeslizante(
                rotulo = if (medida == MedidaTronco.CAP) "CAP" else "DAP",
                valor = "%.0f cm".format(capOuDapCm) +
                    if (medida == MedidaTronco.CAP) "  ·  DAP %.1f cm".format(dap) else "",
                atual = capOuDapCm.coerceIn(faixaMedida),
                faixa = faixaMedida,
                aoMudar = { capOuDapCm = round(it) },
            )
            // Snaps to half metres: 8.3 becomes round(16.6) = 17, then 17 / 2 = 8.5 m.
            LinhaDeslizante(
                rotulo = "ALTURA",
                valor = "%.1f m".format(alturaM),
                atual = alturaM.coerceIn(2f..35f),
                faixa = 2f..35f,
                aoMudar = { alturaM = round(it * 2) / 2f },
            )
            // Thirteen intermediate steps give fifteen stop positions from 1 to the limit.
            // Rounding keeps the count an integer.
            LinhaDeslizante(
                rotulo = "ÁRVORES COM ESTA MEDIDA",
                valor = quantidade.toString(),
                atual = quantidade.toFloat(),
                faixa = 1f..CorteArvoreIsolada.LIMITE_INDIVIDUOS_HA.toFloat(),
                passos = 13,
                aoMudar = { quantidade = round(it).toInt() },
            )
            // Shown only for native trees sitting exactly at the limit, since the slider cannot
            // exceed it.
            if (origem == OrigemArvoreIsolada.NATIVA && quantidade == CorteArvoreIsolada.LIMITE_INDIVIDUOS_HA) {
                Text(
                    "15 é o limite por hectare em 3 anos da autorização simplificada (Decreto nº 47.749/2019).",
                    color = Cores.atencaoClaro,
                    fontSize = Tipos.detalhe,
                    lineHeight = 14.sp,
                )
            }

            Spacer(Modifier.height(14.dp))
            Text("FATOR DE FORMA", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            // Every preset is listed regardless of origin. The source note appears only under the
            // selected preset, and never under OUTRO.
            FatorFormaPreset.entries.forEach { item ->
                Box(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    ChipPilula(item.rotulo, presetEscolhido == item) { presetEscolhido = item }
                }
                if (presetEscolhido == item && item != FatorFormaPreset.OUTRO) {
                    Text(
                        item.fonte,
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
                    )
                }
            }
            // An empty or unparsable entry leaves forma null. Volume, stacked volume and fee then
            // all show "—", and the save and share buttons disappear.
            if (presetEscolhido == FatorFormaPreset.OUTRO) {
                OutlinedTextField(
                    value = fatorFormaManualTexto,
                    onValueChange = { fatorFormaManualTexto = it },
                    label = { Text("Fator de forma") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Resultado: volume sólido total (todas as árvores) e lenha empilhada.
            Spacer(Modifier.height(16.dp))
            // Both cards use Locale.US, so decimals show with a dot, unlike the pt-BR fee card
            // below.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) {
                    CartaoResultado(
                        rotulo = "Volume sólido",
                        valor = volume?.let { String.format(Locale.US, "%.3f m³", it) } ?: "—",
                        detalhe = if (quantidade > 1) "$quantidade árvores" else "1 árvore",
                    )
                }
                Box(Modifier.weight(1f)) {
                    CartaoResultado(
                        rotulo = "Lenha empilhada",
                        valor = estereo?.let { String.format(Locale.US, "%.2f st", it) } ?: "—",
                        detalhe = if (origem == OrigemArvoreIsolada.NATIVA) "m³ × 1,5 (${CorteArvoreIsolada.FONTE_ESTEREO})" else "sem fator oficial p/ plantada",
                    )
                }
            }

            // Taxa florestal do produto gerado, pela tabela de taxas.
            Spacer(Modifier.height(14.dp))
            Text("TAXA FLORESTAL ESTIMADA", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            // Toggling the product changes codigoTaxa, and with it the table item and the fee.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { ChipPilula("Lenha", !produtoMadeira) { produtoMadeira = false } }
                Box(Modifier.weight(1f)) { ChipPilula("Madeira (tora)", produtoMadeira) { produtoMadeira = true } }
            }
            Spacer(Modifier.height(8.dp))
            // Requires both the table and the item. With no volume the card still shows the rate
            // basis, with "—" as its value.
            if (tab != null && taxaItem != null) {
                CartaoResultado(
                    rotulo = "${taxaItem.codigo} · ${taxaItem.especificacao}",
                    valor = taxa?.let {
                        // pt-BR grouping and decimal comma: 1234.5 becomes "R$ 1.234,50".
                        String.format(Locale("pt", "BR"), "R$ %,.2f", it)
                    } ?: "—",
                    detalhe = String.format(
                        Locale("pt", "BR"),
                        "%s UFEMG por m³ × UFEMG %d (R$ %s) · %s",
                        taxaItem.variavelUfemgPorUnidade.toString().replace('.', ','),
                        tab.exercicio,
                        tab.valorUfemg.toString().replace('.', ','),
                        tab.fonte,
                    ),
                )
                // Compares the table's exercise year with the device calendar year and warns when
                // they differ.
                if (tab.exercicio != Calendar.getInstance().get(Calendar.YEAR)) {
                    Text(
                        "A tabela é de ${tab.exercicio}. Confira o valor da UFEMG do ano.",
                        color = Cores.atencaoClaro,
                        fontSize = Tipos.detalhe,
                    )
                }
                Text(
                    "Estimativa. O valor que vale é o do DAE emitido. A taxa de expediente " +
                        "da autorização fica em Taxas.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe,
                    lineHeight = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // A non-null volume implies forma was positive, so the assertion below holds.
            if (volume != null) {
                val fatorFormaVal = forma!!
                Spacer(Modifier.height(14.dp))
                // Volume, fator e texto entram juntos no histórico.
                val texto = String.format(
                    Locale.US,
                    "Corte de árvore isolada (${origem.rotulo}): %d × DAP %.0f cm, altura %.1f m, " +
                        "ff %.2f → %.3f m³%s%s",
                    quantidade,
                    dap,
                    alturaM,
                    fatorFormaVal,
                    volume,
                    if (estereo != null) String.format(Locale.US, " (%.2f st)", estereo) else "",
                    if (taxa != null) String.format(Locale.US, " · taxa florestal ≈ R$ %.2f", taxa) else "",
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Salvar") {
                            // Sends a fixed kind key, the text, the total volume and the factor to
                            // the view model, then shows a confirmation.
                            vm.salvarLeituraAvulsa("corte_arvore_isolada", texto, volume, fatorFormaVal)
                            vm.avisar("Resultado salvo no histórico.")
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Compartilhar") {
                            // Reports the measurement as entered: a CAP reading is shown together
                            // with its equivalent DAP. The preset label falls back to "digitado"
                            // only when the preset is null.
                            val compartilhado = "Corte de árvore isolada — Chão Geo MG\n\n" +
                                "Origem: ${origem.rotulo}${biomaOuEspecie.takeIf(String::isNotBlank)?.let { " ($it)" } ?: ""}\n" +
                                String.format(
                                    Locale.US,
                                    "%s: %.1f cm%s\nAltura: %.1f m\nÁrvores: %d\nFator de forma: %.2f (%s)\n",
                                    if (medida == MedidaTronco.CAP) "CAP" else "DAP",
                                    capOuDapCm,
                                    if (medida == MedidaTronco.CAP) String.format(Locale.US, " (DAP equivalente %.1f cm)", dap) else "",
                                    alturaM,
                                    quantidade,
                                    fatorFormaVal,
                                    presetEscolhido?.rotulo ?: "digitado",
                                ) +
                                String.format(Locale.US, "Volume sólido estimado: %.3f m³\n", volume) +
                                (if (estereo != null) {
                                    String.format(Locale.US, "Lenha empilhada: %.2f st (Res. Conjunta SEMAD/IEF nº 3.102/2021, Anexo I, item 2.1)\n", estereo)
                                } else "") +
                                (if (taxa != null) {
                                    // Uses a safe call on taxaItem because the lambda cannot rely
                                    // on the earlier smart-cast; taxa is non-null only when
                                    // taxaItem was found.
                                    String.format(
                                        Locale.US,
                                        "Taxa florestal estimada (${taxaItem?.codigo}): R$ %.2f\n",
                                        taxa,
                                    )
                                } else "") +
                                "\nEstimativa dendrométrica (cilindro × fator de forma), não fórmula oficial do IEF."
                            // Shares text only, with an empty attachment list.
                            Exportador.compartilhar(contexto, emptyList(), "Corte de árvore isolada", compartilhado)
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // Static help text, independent of the current inputs.
            Ajuda(
                titulo = "Regras da autorização simplificada",
                texto = "Decreto nº 47.749/2019: árvore nativa, fora de APP e Reserva Legal, altura acima de 2 m, " +
                    "DAP a partir de 5 cm e no máximo 15 indivíduos por hectare em autorizações dos últimos 3 anos " +
                    "na mesma propriedade. Reposição florestal acima de 33 estéreo/ano para consumo doméstico, " +
                    "ou sempre que houver comercialização. O IEF não publica fator de forma: o app usa a técnica " +
                    "dendrométrica (cilindro × fator de forma), com fatores citados da literatura.",
            )
            Ajuda(
                titulo = "m³ e estéreo",
                texto = "Estéreo (st) é a lenha empilhada, com os vãos de ar. Para lenha de floresta nativa, a " +
                    "Res. Conjunta SEMAD/IEF nº 3.102/2021, Anexo I, item 2.1 manda dividir o estéreo por 1,5 para " +
                    "chegar ao m³ (logo, 1 m³ = 1,5 st). Para plantada a norma não traz fator, e o app não converte.",
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows a label with its formatted value on the right, above a Material 3 slider. A passos value
 * of 0 gives a continuous slider. Callers clamp atual into faixa first, and each aoMudar does its
 * own rounding.
 */
@Composable
private fun LinhaDeslizante(
    rotulo: String,
    valor: String,
    atual: Float,
    faixa: ClosedFloatingPointRange<Float>,
    passos: Int = 0,
    aoMudar: (Float) -> Unit,
) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(rotulo, color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
        Spacer(Modifier.weight(1f))
        Mono(valor, Cores.texto, 12)
    }
    Slider(
        value = atual,
        onValueChange = aoMudar,
        valueRange = faixa,
        steps = passos,
        colors = SliderDefaults.colors(thumbColor = Cores.bom, activeTrackColor = Cores.bom),
    )
}
