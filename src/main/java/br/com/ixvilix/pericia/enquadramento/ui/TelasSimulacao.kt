/*
 * Composable screens for the location, result and exemption steps of the simulation, plus the DN
 * 217 reference view and its card helpers. Each screen reads SimulacaoViewModel flows with
 * collectAsState. If the value it depends on is still null, it shows Carregando and returns early.
 * TelaLocacional keeps the typed coordinate in saveable state, reparses it on each change, and
 * launches document pickers for a geo file, read on IO into that state, and for a package handed
 * to the ViewModel. TelaResultado builds the multi-activity block before layout and runs it inside
 * its card.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.CriterioLocacional
import br.com.ixvilix.pericia.enquadramento.norma.FatorRestricao
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.geo.Coordenadas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 3. Local: coordenada digitada ou importada, camadas no ponto, Tabelas 4 e 5 e o estudo. */
@Composable
fun TelaLocacional(vm: SimulacaoViewModel, avancar: () -> Unit, voltarDeFase: () -> Unit) {
    val regras by vm.regras.collectAsState()
    // `run` both shows the loading screen and leaves the composable, so the code below always has
    // rules.
    val r = regras ?: run { Carregando("3. Local", voltarDeFase); return }
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    val coordenada = rememberSaveable { mutableStateOf("") }
    // Reparsed only when the typed text changes.
    val lida = remember(coordenada.value) { Coordenadas.interpretar(coordenada.value) }
    val erroImportacaoGeo = remember { mutableStateOf<String?>(null) }
    // The URI is null when the picker is cancelled, and nothing happens then. The previous error
    // is cleared before the file is read on IO in this screen's scope, with the coordinate and
    // error states handed to the reader.
    val escolherArquivoGeo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            erroImportacaoGeo.value = null
            escopo.launch(Dispatchers.IO) { lerArquivoGeo(uri, ctx, coordenada, erroImportacaoGeo) }
        }
    }
    // The package picker passes the chosen URI to the ViewModel; a cancel does nothing.
    val escolherPacote = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.instalarPacote(uri)
    }
    val marcados = vm.marcados.collectAsState()
    // The marked criteria; the largest weight among them is passed below, or 0 when none are
    // marked.
    val incidentes = r.criterios.filter { it.id in marcados.value }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("3. Local e localização vinculada", vm.atividade.value?.codigo, voltarDeFase)
        LazyColumn(Modifier.weight(1f)) {
            item {
                TelaLocacionalItem(
                    incidentes, incidentes.maxOfOrNull { it.peso } ?: 0, r, coordenada, lida, { it() },
                    escolherArquivoGeo, vm, escolherPacote, erroImportacaoGeo, vm.pacoteInstalado.collectAsState(),
                    vm.deteccao.collectAsState(), marcados, vm.fatores.collectAsState(), vm.comEia.collectAsState(), avancar,
                )
            }
        }
    }
}

/** 4. Resultado: porte, classe, fator locacional, modalidade, o conjunto e o PDF. */
@Composable
fun TelaResultado(
    vm: SimulacaoViewModel,
    exportarPdf: () -> Unit,
    novaSimulacao: () -> Unit,
    voltarDeLocacional: () -> Unit,
    checklistCompleto: () -> Unit,
    confirmarConjunto: (br.com.ixvilix.pericia.enquadramento.norma.Atividade?) -> Unit,
) {
    val resultado by vm.resultado.collectAsState()
    // Without a result, the loading screen is shown with a way back to the location step.
    val r = resultado ?: run { Carregando("4. Resultado", voltarDeLocacional); return }
    val a = r.atividade
    val valor by vm.valor.collectAsState()
    val alternativa by vm.alternativa.collectAsState()
    val conjuntoState = vm.conjunto.collectAsState()
    // Recomputed when the set of activities or the result changes.
    val todas = remember(conjuntoState.value, r) { vm.todasDoConjunto() }
    // The returned value is called later inside the card with the card's scope, via `bloco(this)`.
    val bloco = BlocoVariasAtividadesCartao(
        todas, confirmarConjunto, conjuntoState, vm.regras.collectAsState(), a, vm,
        vm.regrasProcesso.collectAsState(), vm.vemJunto.collectAsState(),
    )
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("4. Resultado", "${a.codigo} — ${a.descricao}", voltarDeLocacional)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Rotulo("PORTE E POTENCIAL")
                // Passes whether the activity's type is "manual".
                Cartao { PorteCartaoConteudo(r.porte, a.tipo == "manual", a, valor, alternativa) }
                Rotulo("ENQUADRAMENTO")
                Cartao {
                    Text("Classe ${r.classe} · ${r.modalidade}", color = Cores.acento, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    LinhaDado("Classe (Tabela 2)", "${r.classe} — porte ${r.porte.name}, potencial ${r.potencial.name}")
                    LinhaDado("Fator locacional", "${r.fatorLocacional}")
                    LinhaDado("Modalidade (Tabela 3)", r.modalidadeTabela3)
                    // The final modality is listed only when it differs from the one from Table 3.
                    if (r.modalidade != r.modalidadeTabela3) LinhaDado("Modalidade final", r.modalidade)
                    LinhaDado("Prazo de análise", r.prazoAnalise)
                    r.motivos.forEach { Aviso(it, TipoAviso.ATENCAO) }
                }
                if (r.criterios.isNotEmpty()) {
                    Rotulo("CRITÉRIOS LOCACIONAIS — TABELA 4")
                    Cartao { r.criterios.forEach { LinhaDado("peso ${it.peso}", it.texto) } }
                }
                if (r.fatores.isNotEmpty()) {
                    Rotulo("RESTRIÇÃO OU VEDAÇÃO — TABELA 5 (NÃO MUDA A CLASSE)")
                    Cartao { r.fatores.forEach { LinhaDado(it.nome, it.texto) } }
                }
                Rotulo("VÁRIAS ATIVIDADES NO MESMO PROCESSO")
                Cartao { bloco(this) }
                Recolhivel("DECISÕES PUBLICADAS", "Como o órgão decidiu a atividade ${a.codigo}") { ConteudoRecolhivel(a.codigo, ctx, vm) }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Botao("Exportar PDF do resultado", primario = true, onClick = exportarPdf)
                    Botao("Checklist completo da atividade", onClick = checklistCompleto)
                    Botao("Nova simulação", onClick = novaSimulacao)
                }
                Rodape()
            }
        }
    }
}

/** A decisão de dispensa: a atividade abaixo do mínimo da listagem, com o PDF. */
@Composable
fun TelaDispensa(vm: SimulacaoViewModel, exportarDispensaPdf: () -> Unit, novaConsulta: () -> Unit, voltarDeFase: () -> Unit) {
    val dispensa by vm.dispensa.collectAsState()
    val atividade by vm.atividade.collectAsState()
    val valor by vm.valor.collectAsState()
    // Only `dispensa` gates the screen; the activity can still be null, and then the subtitle and
    // the parameter row are omitted.
    val d = dispensa ?: run { Carregando("Dispensa", voltarDeFase); return }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState())) {
        Cabecalho("Dispensa de licenciamento", atividade?.let { "${it.codigo} — ${it.descricao}" }, voltarDeFase)
        Rotulo("DECISÃO")
        Cartao {
            Text(d.descricao, color = Cores.texto, fontSize = 14.5.sp, lineHeight = 20.sp)
            // `trim` removes the trailing space when the unit is empty: value 12 with unit ""
            // shows "12".
            atividade?.let { LinhaDado(it.parametro, "$valor ${it.unidade}".trim()) }
            LinhaDado("Fundamento", d.referencia)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Aviso("A dispensa do licenciamento não dispensa outorga, intervenção ambiental nem as demais " +
                "autorizações que a atividade exigir.", TipoAviso.ATENCAO)
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Botao("Exportar PDF da decisão", primario = true, onClick = exportarDispensaPdf)
            Botao("Nova consulta", onClick = novaConsulta)
        }
        Rodape()
    }
}

/** As tabelas da DN 217 da base, os prazos e a procedência. */
@Composable
fun TelaNorma(vm: SimulacaoViewModel, voltar: () -> Unit) {
    val regras by vm.regras.collectAsState()
    val erro by vm.erroBase.collectAsState()
    // The base error, when there is one, is passed on to the loading screen.
    val r = regras ?: run { Carregando("DN COPAM 217/2017", voltar, erro); return }
    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("DN COPAM 217/2017", "Tabelas, critérios, fatores e prazos", voltar)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { ConteudoTelaNorma(r) }
    }
}

/** Tabela 3: modalidade por classe (linhas) e fator locacional (colunas). */
@Composable
fun ColumnScope.TabelaModalidadeCartao(regras: Regras) {
    // The empty 70 dp cell lines the FL headers up with the class labels below.
    Row {
        Text("", Modifier.width(70.dp))
        (0..2).forEach { Text("FL $it", Modifier.weight(1f), color = Cores.textoFraco, fontSize = 12.5.sp) }
    }
    (1..6).forEach { classe ->
        Row(Modifier.padding(vertical = 5.dp)) {
            Text("Classe $classe", Modifier.width(70.dp), color = Cores.textoFraco, fontSize = 12.5.sp)
            (0..2).forEach { fl ->
                Text(regras.tabela3["$classe|$fl"] ?: "—", Modifier.weight(1f), color = Cores.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shows a location criterion's text and weight, and whether it is checked by the coordinate,
 * listing its layers, or marked by hand. The note line appears only when present.
 */
@Composable
fun ColumnScope.CriterioLocacionalCartao(lc: CriterioLocacional) {
    Text(lc.texto, color = Cores.texto, fontSize = 13.5.sp, lineHeight = 18.sp)
    LinhaDado("Peso", "${lc.peso}")
    LinhaDado("Conferência", if (lc.automatico) "pela coordenada (${lc.camadas.joinToString()})" else "marcada à mão")
    lc.nota?.let { Text(it, color = Cores.textoFraco, fontSize = 12.5.sp) }
}

/**
 * Shows a restriction factor's name in bold above its dimmed text.
 */
@Composable
fun ColumnScope.FatorRestricaoCartao(f: FatorRestricao) {
    Text(f.nome, color = Cores.texto, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    Text(f.texto, color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 18.sp)
}
