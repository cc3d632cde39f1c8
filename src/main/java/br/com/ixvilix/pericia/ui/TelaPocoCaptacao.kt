/*
 * Computes a well's flow rate in one of two modes chosen by chips. The first uses two water-meter
 * readings taken some minutes apart; the second uses a bucket volume and one or more fill times.
 * Every input is a saveable string parsed through numeroPoco on each recomposition, so the result
 * follows typing and survives configuration changes. Hidrometro.calcular and VazaoBalde.calcular
 * do the math. A null result shows a hint instead of the result card, and a result below the
 * recommended minimum time adds a warning.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.medicoes.Hidrometro
import br.com.ixvilix.pericia.medicoes.VazaoBalde
import java.util.Locale

/**
 * Trims the text and takes a comma or a dot as the decimal separator, so " 12,5 " gives 12.5.
 * Empty text yields null, and so does a thousands separator: "1.234,5" becomes "1.234.5", which
 * fails to parse.
 */
private fun numeroPoco(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

@Composable
private fun CampoPoco(valor: String, rotulo: String, teclado: KeyboardType = KeyboardType.Decimal, mudar: (String) -> Unit) {
    OutlinedTextField(
        value = valor, onValueChange = mudar, modifier = Modifier.fillMaxWidth(), label = { Text(rotulo) },
        keyboardOptions = KeyboardOptions(keyboardType = teclado), singleLine = true,
    )
}

/** Vazão de um poço: por duas leituras do hidrômetro ou pelo método do balde. */
@Composable
fun TelaPocoCaptacao(vm: CapturaViewModel, aoVoltar: () -> Unit) {
    // Switching mode does not clear the other mode's fields, so going back shows the earlier
    // entries.
    var porBalde by rememberSaveable { mutableStateOf(false) }
    var inicial by rememberSaveable { mutableStateOf("") }
    var final by rememberSaveable { mutableStateOf("") }
    var minutos by rememberSaveable { mutableStateOf("") }
    var litros by rememberSaveable { mutableStateOf("") }
    var tempos by rememberSaveable { mutableStateOf("") }
    val br = Locale("pt", "BR")

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Poço de captação", aoVoltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChipPilula("Hidrômetro", !porBalde, Modifier.weight(1f)) { porBalde = false }
                ChipPilula("Balde", porBalde, Modifier.weight(1f)) { porBalde = true }
            }
            if (!porBalde) {
                CampoPoco(inicial, "Leitura inicial (m³)") { inicial = it }
                CampoPoco(final, "Leitura final (m³)") { final = it }
                CampoPoco(minutos, "Intervalo entre as leituras (min)") { minutos = it }
                val min = numeroPoco(minutos)
                // A result needs all three numbers. Minutes become milliseconds before truncation,
                // so 15 gives 900000 and 1.5 gives 90000. A null from any parse or from calcular
                // leads to the hint.
                val r = if (min != null) numeroPoco(inicial)?.let { i -> numeroPoco(final)?.let { f -> Hidrometro.calcular(i, f, (min * 60_000).toLong()) } } else null
                if (r == null) {
                    Text("Informe as duas leituras (a final não menor que a inicial) e o intervalo.", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
                } else {
                    CartaoResultado(
                        "Vazão pelo hidrômetro", String.format(br, "%.2f L/s", r.litrosPorSegundo),
                        String.format(br, "%.3f m³ em %.2f h · %.2f m³/h · %.1f m³/dia", r.volumeM3, r.horas, r.metrosCubicosPorHora, r.metrosCubicosPorDia),
                    )
                    // min cannot be null here, because r is only non-null when the minutes parsed.
                    if (min!! < Hidrometro.INTERVALO_MINIMO_RECOMENDADO_MIN) {
                        Text("Intervalo curto: leia de novo com ao menos ${Hidrometro.INTERVALO_MINIMO_RECOMENDADO_MIN} min.", color = Cores.atencaoClaro, fontSize = Tipos.detalhe)
                    }
                }
            } else {
                CampoPoco(litros, "Volume do balde (L)") { litros = it }
                CampoPoco(tempos, "Tempos de enchimento (s), separados por ;", KeyboardType.Text) { tempos = it }
                // Pieces between ';' are parsed one by one and unreadable ones are dropped, so
                // "30; 32,5;x" gives [30.0, 32.5]. An unreadable volume makes r null without
                // calling calcular.
                val r = numeroPoco(litros)?.let { v -> VazaoBalde.calcular(v, tempos.split(';').mapNotNull { numeroPoco(it) }) }
                if (r == null) {
                    Text("Informe o volume do balde e ao menos um tempo.", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
                } else {
                    CartaoResultado(
                        "Vazão pelo balde", String.format(br, "%.2f L/s", r.litrosPorSegundo),
                        String.format(br, "%d repetição(ões), tempo médio %.1f s · %.2f m³/h · %.1f m³/dia", r.repeticoes, r.tempoMedioS, r.metrosCubicosPorHora, r.metrosCubicosPorDia) +
                            (r.variacaoPercent?.let { String.format(br, " · variação %.0f %%", it) } ?: ""),
                    )
                    // The warning uses the average fill time, not any single repetition.
                    if (r.tempoMedioS < VazaoBalde.TEMPO_MINIMO_RECOMENDADO_S) {
                        Text("Enchimento rápido demais: use um balde maior (tempo de ao menos ${VazaoBalde.TEMPO_MINIMO_RECOMENDADO_S.toInt()} s).", color = Cores.atencaoClaro, fontSize = Tipos.detalhe)
                    }
                }
            }
        }
    }
}
