/*
 * Provides the forest-inventory screens: a list of inventory sessions with a form to create one,
 * and a per-session screen with plots, trees, computed results and CSV/PDF export. The top
 * composable chooses what to show from a saved session id. When `aberta` matches a loaded session
 * it renders InventarioDaSessao instead of the list. Inside a session, plots and trees come from
 * view-model flows loaded by `abrirSessaoInventario`. Every change goes through view-model calls,
 * and summaries, volume and statistics are recomputed from those flows during composition. Volume
 * is computed only when the session has a form factor; without one each plot's volume counts as
 * 0.0.
 */
package br.com.ixvilix.pericia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.Dendrometria
import br.com.ixvilix.pericia.florestal.EstagioSucessional
import br.com.ixvilix.pericia.florestal.EstatisticaAcs
import br.com.ixvilix.pericia.florestal.Fitossociologia
import br.com.ixvilix.pericia.florestal.InventarioCalculo
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario

import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Número com vírgula decimal, para a tela. */
internal fun Double.fmt(casas: Int): String = String.format(Locale("pt", "BR"), "%.${casas}f", this)

// Aceita vírgula como separador decimal.
private fun String.numero(): Double? = trim().replace(',', '.').toDoubleOrNull()

/**
 * Inventário florestal: sessões de inventário, suas parcelas e árvores; resumo dendrométrico,
 * volume, suficiência amostral, fitossociologia e estágio sucessional; CSV e PDF para compartilhar.
 */
@Composable
fun TelaInventarioFlorestal(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    val sessoes by vm.sessoesInventario.collectAsState()
    // Runs once per entry so the session list is reloaded on opening.
    LaunchedEffect(Unit) { vm.recarregarInventarios() }
    // Holds the id of the open session, or null for the list. rememberSaveable keeps it across
    // configuration changes.
    var aberta by rememberSaveable { mutableStateOf<Long?>(null) }
    // If the saved id is not in the loaded sessions, for example before the reload finishes,
    // `sessao` is null and the list is shown.
    val sessao = sessoes.firstOrNull { it.id == aberta }
    if (sessao != null) {
        // Registered only while a session is open, so system back closes the session instead of
        // leaving the screen.
        BackHandler { aberta = null }
        InventarioDaSessao(vm, sessao) { aberta = null }
        // Returning here skips drawing the list underneath the session screen.
        return
    }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Inventário florestal", aoVoltar)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            sessoes.forEach { s ->
                CartaoItem(Modifier.padding(bottom = 8.dp).clickable { aberta = s.id }) {
                    Text(s.nome, color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                    Mono("${s.areaTotalHa.fmt(2)} ha · erro admissível ${s.erroAdmissivelPercent.fmt(0)}% a ${s.nivelConfiancaPercent.fmt(0)}%")
                }
            }
            // The creation form sits below the list, inside the same scroll.
            NovoInventario(vm)
        }
    }
}

@Composable
private fun NovoInventario(vm: CapturaViewModel) {
    var nome by rememberSaveable { mutableStateOf("") }
    var area by rememberSaveable { mutableStateOf("") }
    var fatorForma by rememberSaveable { mutableStateOf("") }
    var fito by rememberSaveable { mutableStateOf<EstagioSucessional.Fitofisionomia?>(null) }
    // Parsed on every recomposition. For example, "12,5" becomes 12.5, and blank or non-numeric
    // text becomes null.
    val areaHa = area.numero()
    Rotulo("NOVO INVENTÁRIO")
    OutlinedTextField(nome, { nome = it }, Modifier.fillMaxWidth(), label = { Text("Nome do inventário") }, singleLine = true)
    OutlinedTextField(area, { area = it }, Modifier.fillMaxWidth(), label = { Text("Área total (ha)") }, singleLine = true)
    OutlinedTextField(fatorForma, { fatorForma = it }, Modifier.fillMaxWidth(), label = { Text("Fator de forma (volume)") }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the selected chip clears it, so the fitofisionomia stays optional.
        EstagioSucessional.Fitofisionomia.entries.forEach { f -> ChipPilula(f.rotulo, fito == f) { fito = if (fito == f) null else f } }
    }
    // Enabled only for a non-blank name and an area above zero. The `areaHa!!` below depends on
    // this condition.
    BotaoLargo("Criar inventário", primario = true, enabled = nome.isNotBlank() && areaHa != null && areaHa > 0) {
        // `volumePelasArvores` is true exactly when the form-factor text parses. The same parse
        // supplies `fatorForma`.
        vm.criarSessaoInventario(
            SessaoInventario(
                nome = nome.trim(), areaTotalHa = areaHa!!, metodoAmostragem = "Amostragem casual simples",
                criadaEm = System.currentTimeMillis(), fitofisionomia = fito, fatorForma = fatorForma.numero(),
                volumePelasArvores = fatorForma.numero() != null,
            ),
        )
        // Name, area and form factor are cleared after creating. The chosen fitofisionomia is
        // kept.
        nome = ""; area = ""; fatorForma = ""
    }
}

@Composable
private fun InventarioDaSessao(vm: CapturaViewModel, sessao: SessaoInventario, fechar: () -> Unit) {
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    // Loads this session's plots and trees into the view-model flows. Keying by id reloads them
    // when another session opens.
    LaunchedEffect(sessao.id) { vm.abrirSessaoInventario(sessao.id) }
    // Kept as State objects rather than delegates, so `volumeDaParcela` and the export coroutines
    // read `.value` when they run, not when they were built.
    val parcelas = vm.parcelasInventario.collectAsState()
    val arvores = vm.arvoresInventario.collectAsState()
    val posicao by vm.estadoCampo.posicao.collectAsState()
    // Holds the id of the tree currently showing "confirmar exclusão". It is shared with
    // ConfirmarExclusaoArvore, which builds the click handler.
    val confirmarExclusao = remember { mutableStateOf<Long?>(null) }
    var fotoDaArvore by remember { mutableStateOf<Long?>(null) }
    // Plot area text defaults to 400 m².
    var areaParcela by rememberSaveable { mutableStateOf("400") }
    // Sums the volume of one plot's trees using the session's form factor, or gives 0.0 when the
    // session has none.
    val volumeDaParcela = { p: ParcelaInventario ->
        sessao.fatorForma?.let { ff -> InventarioCalculo.volumeParcela(arvores.value.filter { it.parcelaId == p.id }, ff).volumeM3 } ?: 0.0
    }

    // While a tree id is set, the camera replaces the whole session screen. Clearing the id before
    // saving closes the camera right away, and the save then runs on the IO dispatcher.
    fotoDaArvore?.let { arvoreId ->
        CapturaFotoMinima(
            rotulo = "placa",
            aoCapturar = { f ->
                fotoDaArvore = null
                escopo.launch(Dispatchers.IO) { salvarFotoPlacaArvore(f, vm, arvoreId, sessao.id) }
            },
            aoFechar = { fotoDaArvore = null },
            pastaSessao = File(contexto.filesDir, "inventario").apply { mkdirs() },
        )
        // Returning here keeps the session list from being drawn under the camera.
        return
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho(sessao.nome, fechar)
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
            // Each plot gives one header item plus one item per tree. The "p" and "a" key prefixes
            // keep plot ids and tree ids from colliding in the LazyColumn.
            parcelas.value.forEach { p ->
                val daParcela = arvores.value.filter { it.parcelaId == p.id }
                item(key = "p${p.id}") {
                    // Remembered inside the plot's item, so each plot has its own open or closed
                    // new-tree form.
                    val adicionando = remember { mutableStateOf(false) }
                    Spacer(Modifier.height(12.dp))
                    Text("Parcela ${p.numero}", color = Cores.texto, fontSize = Tipos.corpo, fontWeight = FontWeight.SemiBold)
                    // The plot summary uses the plot's own area, so any per-hectare figures refer
                    // to that plot alone.
                    ParcelaInventarioItem(p, daParcela, Dendrometria.resumir(daParcela, p.areaM2), adicionando)
                    if (adicionando.value) NovaArvore(vm, p, sessao.id) { adicionando.value = false }
                }
                items(daParcela, key = { "a${it.id}" }) { a ->
                    CartaoItem(Modifier.padding(top = 6.dp)) {
                        Text(
                            listOfNotNull(a.placa?.let { "Placa $it" }, a.especie ?: "sem espécie").joinToString(" · "),
                            color = Cores.texto, fontSize = Tipos.explicativo,
                        )
                        Mono(
                            "DAP ${a.dapCm.fmt(1)} cm" + (a.alturaM?.let { " · ${it.fmt(1)} m" } ?: "") +
                                (if (a.morta) " · morta" else "") + (a.fotoPlacaSha256?.let { " · foto ${it.take(12)}…" } ?: ""),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            AcaoTexto("foto da placa") { fotoDaArvore = a.id }
                            AcaoTexto(
                                if (confirmarExclusao.value == a.id) "confirmar exclusão" else "excluir",
                                Cores.alertaClaro,
                                onClick = ConfirmarExclusaoArvore(a, vm, sessao, confirmarExclusao),
                            )
                        }
                    }
                }
            }
            item(key = "nova") {
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(areaParcela, { areaParcela = it }, Modifier.fillMaxWidth(), label = { Text("Área da parcela (m²)") }, singleLine = true)
                Spacer(Modifier.height(6.dp))
                // Text that does not parse counts as 0.0, so the button stays disabled until the
                // area is positive.
                BotaoLargo("Nova parcela", enabled = (areaParcela.numero() ?: 0.0) > 0) {
                    vm.adicionarParcelaInventario(
                        ParcelaInventario(
                            sessaoId = sessao.id, numero = (parcelas.value.maxOfOrNull { it.numero } ?: 0) + 1,
                            lat = posicao.lat, lon = posicao.lon, precisaoM = posicao.precisaoM,
                            areaM2 = areaParcela.numero()!!, volumeM3 = null, instante = System.currentTimeMillis(),
                        ),
                    )
                }
            }
            // Results and export appear only once at least one tree exists.
            if (arvores.value.isNotEmpty()) item(key = "resultados") {
                ResultadosInventario(sessao, parcelas.value, arvores.value, volumeDaParcela)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    BotaoLargo("Planilha CSV", modifier = Modifier.weight(1f)) {
                        // File generation runs on the IO dispatcher, off the main thread.
                        escopo.launch(Dispatchers.IO) { gerarCsvECompartilhar(sessao, contexto, parcelas, arvores) }
                    }
                    BotaoLargo("Relatório PDF", modifier = Modifier.weight(1f)) {
                        escopo.launch(Dispatchers.IO) { gerarPdfECompartilhar(sessao, contexto, parcelas, volumeDaParcela, arvores, vm) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun NovaArvore(vm: CapturaViewModel, parcela: ParcelaInventario, sessaoId: Long, fechar: () -> Unit) {
    var placa by rememberSaveable { mutableStateOf("") }
    var especie by rememberSaveable { mutableStateOf("") }
    // True means the typed measure is a circumference (CAP); false means a diameter (DAP).
    var medidoCap by rememberSaveable { mutableStateOf(true) }
    var medida by rememberSaveable { mutableStateOf("") }
    var altura by rememberSaveable { mutableStateOf("") }
    var morta by rememberSaveable { mutableStateOf(false) }
    var ameacada by rememberSaveable { mutableStateOf(false) }
    // Parsed on every keystroke. Multi-stem input such as "30+22" is accepted, and a null result
    // disables saving.
    val fustes = InventarioCalculo.lerFustes(medida)
    CartaoPainel(Modifier.padding(top = 8.dp)) {
        OutlinedTextField(placa, { placa = it }, Modifier.fillMaxWidth(), label = { Text("Placa (se houver)") }, singleLine = true)
        OutlinedTextField(especie, { especie = it }, Modifier.fillMaxWidth(), label = { Text("Espécie") }, singleLine = true)
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChipPilula("CAP (cm)", medidoCap) { medidoCap = true }
            ChipPilula("DAP (cm)", !medidoCap) { medidoCap = false }
        }
        OutlinedTextField(medida, { medida = it }, Modifier.fillMaxWidth(), label = { Text("Medida (fustes: 30+22)") }, singleLine = true)
        OutlinedTextField(altura, { altura = it }, Modifier.fillMaxWidth(), label = { Text("Altura total (m)") }, singleLine = true)
        LinhaChave("Morta", marcado = morta) { morta = !morta }
        LinhaChave("Ameaçada ou imune de corte", marcado = ameacada) { ameacada = !ameacada }
        BotaoLargo("Salvar árvore", primario = true, enabled = fustes != null) {
            // The `!!` depends on the save button being enabled only when `fustes` parsed. The
            // stems are turned into one equivalent diameter.
            val dap = InventarioCalculo.dapEquivalente(fustes!!, medidoCap)
            vm.adicionarArvoreInventario(
                ArvoreInventario(
                    parcelaId = parcela.id, placa = placa.ifBlank { null }, especie = Fitossociologia.normalizar(especie),
                    capCm = if (medidoCap) dap * Math.PI else null, dapCm = dap, alturaM = altura.numero(),
                    morta = morta, ameacadaOuImune = ameacada, instante = System.currentTimeMillis(),
                ),
                sessaoId,
            )
            // The form closes after the tree is handed to the view model.
            fechar()
        }
        AcaoTexto("cancelar", onClick = fechar)
    }
}

@Composable
private fun ResultadosInventario(
    sessao: SessaoInventario,
    parcelas: List<ParcelaInventario>,
    arvores: List<ArvoreInventario>,
    volumeDaParcela: (ParcelaInventario) -> Double,
) {
    // The whole-inventory summary uses the sum of plot areas as the sampled area. For example,
    // three plots of 400 m² give 1200 m².
    val resumo = Dendrometria.resumir(arvores, parcelas.sumOf { it.areaM2 })
    Spacer(Modifier.height(16.dp))
    CartaoPainel {
        TituloFolha("RESUMO DO INVENTÁRIO")
        ResumoContent(resumo)
        // The volume lines appear only when the session has a form factor.
        if (sessao.fatorForma != null) {
            LinhaResumo("Volume amostrado", "${parcelas.sumOf(volumeDaParcela).fmt(3)} m³ (ff ${sessao.fatorForma.fmt(2)})")
            // When `calcular` returns null, the per-hectare, total and error lines are omitted.
            EstatisticaAcs.calcular(
                parcelas.map { EstatisticaAcs.Parcela(it.areaM2, volumeDaParcela(it)) },
                sessao.areaTotalHa, sessao.erroAdmissivelPercent, sessao.nivelConfiancaPercent,
            )?.let { r ->
                LinhaResumo("Volume por hectare", "${r.volumeMedioPorHectareM3.fmt(2)} m³/ha")
                LinhaResumo("Volume total estimado", "${r.volumeTotalEstimadoM3.fmt(1)} m³")
                LinhaResumo(
                    "Erro amostral",
                    "${r.erroAmostralCalculadoPercent.fmt(1)}% " +
                        if (r.aprovado) "(suficiente)" else "(faltam ${r.parcelasFaltando} parcelas)",
                )
            }
        }
        sessao.fitofisionomia?.let { f ->
            val indicacao = EstagioSucessional.indicar(f, resumo.dapMedioCm, sessao.alturaDosselM, sessao.estratificacao)
            LinhaResumo(
                "Estágio sucessional",
                indicacao.convergente?.rotulo ?: if (indicacao.divergente) "critérios divergem" else "indefinido",
            )
        }
    }
    // The card is drawn only when Fitossociologia returns a result.
    Fitossociologia.calcular(arvores, parcelas)?.let { r ->
        Spacer(Modifier.height(10.dp))
        CartaoPainel {
            TituloFolha("FITOSSOCIOLOGIA")
            // Lists at most 8 species, highest IVI first.
            r.linhas.sortedByDescending { it.ivi }.take(8).forEach { LinhaResumo(it.especie, "n ${it.n} · IVI ${it.ivi.fmt(1)}") }
            r.diversidade?.let { LinhaResumo("Shannon (H')", it.shannon.fmt(2)) }
        }
    }
    // The sampled area lets each class give a per-hectare count. An empty class list skips the
    // card.
    InventarioCalculo.distribuicaoDiametrica(arvores, areaAmostradaM2 = parcelas.sumOf { it.areaM2 }).takeIf { it.isNotEmpty() }?.let { classes ->
        Spacer(Modifier.height(10.dp))
        CartaoPainel {
            TituloFolha("CLASSES DE DIÂMETRO")
            classes.forEach { c -> LinhaResumo("${c.deCm.fmt(0)}–${c.ateCm.fmt(0)} cm", "n ${c.n}" + (c.nPorHa?.let { " · ${it.fmt(0)} árv/ha" } ?: "")) }
        }
    }
}

/** Resumo dendrométrico (densidade, área basal, DAP e altura). */
@Composable
internal fun ResumoContent(resumo: Dendrometria.Resumo) {
    LinhaResumo("Árvores", resumo.nArvores.toString())
    // Optional lines appear only when the summary has the value.
    resumo.nPorHa?.let { LinhaResumo("Densidade", "${it.fmt(0)} árv/ha") }
    LinhaResumo("Área basal", "${resumo.areaBasalM2.fmt(4)} m²" + (resumo.areaBasalPorHaM2?.let { " · ${it.fmt(2)} m²/ha" } ?: ""))
    resumo.dapMedioCm?.let { LinhaResumo("DAP médio", "${it.fmt(1)} cm (quadrático ${resumo.dapQuadraticoCm?.fmt(1)})") }
    resumo.alturaMediaM?.let { LinhaResumo("Altura média", "${it.fmt(1)} m (máx. ${resumo.alturaMaximaM?.fmt(1)})") }
}

@Composable
private fun LinhaResumo(rotulo: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(rotulo, Modifier.weight(1f), color = Cores.textoFraco, fontSize = Tipos.detalhe)
        Mono(valor, Cores.texto)
    }
}
