/*
 * Shows the standalone readings saved by the measuring tools. The list can be filtered to one
 * reading type or shown whole, and the shown list can be shared as plain text. On entry the view
 * model reloads the readings, and the screen then renders whatever the collected flow holds. The
 * type chips come from the distinct types in the current readings, so a type gets a chip only once
 * some saved reading has it. Sharing uses the same filtered list the screen shows, so choosing a
 * type also narrows what is shared.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.exportacao.Exportador

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Histórico das leituras salvas pelas ferramentas de medida, por tipo e data, compartilhável em texto. */
@Composable
fun TelaHistoricoLeituras(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    val contexto = LocalContext.current
    val leituras by vm.leiturasAvulsas.collectAsState()
    // A LaunchedEffect keyed on Unit runs once each time the screen enters composition, so the
    // reload happens on opening and not on every recomposition.
    LaunchedEffect(Unit) { vm.recarregarLeituras() }
    // A null value means no filter, the "Todas" chip. rememberSaveable keeps the chosen type
    // across configuration changes.
    var tipo by rememberSaveable { mutableStateOf<String?>(null) }
    val mostradas = leituras.filter { tipo == null || it.tipo == tipo }
    // The same pt-BR day/month/year 24-hour formatter is used for the cards and for the shared
    // text, so both show the same date form.
    val data = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Histórico das leituras", aoVoltar)
        if (leituras.isEmpty()) {
            Vazio("Nenhuma leitura salva", "O que você salvar em Área basal ou em Corte de árvore isolada aparece aqui.")
            // return@Column leaves only the Column lambda. The header is still drawn, but the
            // chips, list and share button are skipped when nothing is saved.
            return@Column
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ChipPilula("Todas", tipo == null) { tipo = null }
            // distinct keeps first-seen order, so the chips follow the order of the readings list.
            leituras.map { it.tipo }.distinct().forEach { t -> ChipPilula(t, tipo == t) { tipo = t } }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each card's identity when the filter changes which readings are
            // shown.
            items(mostradas, key = { it.id }) { l ->
                CartaoItem {
                    Mono("${data.format(Date(l.instante))} · ${l.tipo}")
                    Text(l.resumo, color = Cores.texto, fontSize = Tipos.explicativo)
                }
            }
        }
        Column(Modifier.padding(16.dp)) {
            BotaoLargo("Compartilhar", primario = true) {
                // Each reading becomes one "date — summary" line, joined with newlines. With no
                // shown readings the text after the title is empty.
                val texto = mostradas.joinToString("\n") { "${data.format(Date(it.instante))} — ${it.resumo}" }
                // An empty file list is passed, so only the text is shared.
                Exportador.compartilhar(contexto, emptyList(), "Histórico das leituras", "Histórico das leituras — Chão Geo MG\n\n$texto")
            }
        }
    }
}
