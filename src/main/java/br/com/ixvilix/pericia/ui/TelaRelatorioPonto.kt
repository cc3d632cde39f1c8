/*
 * Builds the point report screen from one point, taken either from the typed text (parsed by
 * CoordenadaNoTexto) or from the GPS pair that AoAndar stores. Each new point starts a query of
 * the drainage basin and of every restriction layer through the view model. The query's results go
 * into local state holders: consultando, relatorio and naoConsultadas. These holders are handed to
 * TelaRelatorioPontoItem and to the share text, and QuemLicencia reads the same list. Entries from
 * the municipal licensing layer are not restrictions. ehMunicipioLicencia singles them out so one
 * code path can name the licensing municipality while the shared restriction list leaves them out.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.abrir.CoordenadaNoTexto
import br.com.ixvilix.pericia.geo.EnquadramentoCursoDagua
import br.com.ixvilix.pericia.geo.Restricao
import java.util.Locale

/** Tabela da camada dos municípios que licenciam atividades de impacto local (DN COPAM 213/2017). */
internal const val CAMADA_MUNICIPIO_LICENCIA = "municipios_licenciamento"

/** A restrição vem da camada dos municípios que licenciam, e não de uma vedação. */
internal fun ehMunicipioLicencia(r: Restricao): Boolean =
    r.chave?.substringBefore('|') == CAMADA_MUNICIPIO_LICENCIA

/**
 * Relatório do ponto atual ou de um ponto digitado: bacia, curso d'água enquadrado, camadas de
 * restrição, quem licencia, bases públicas e regiões offline; compartilhado como texto.
 */
@Composable
fun TelaRelatorioPonto(vm: CapturaViewModel, voltar: () -> Unit) {
    val contexto = LocalContext.current
    val posicao by vm.estadoCampo.posicao.collectAsState()
    var digitado by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the text changes. A blank field gives null without calling the parser,
    // and text the parser can't read also gives null, which the label below reports as an
    // unrecognized coordinate.
    val pontoDigitado = remember(digitado) { digitado.takeIf { it.isNotBlank() }?.let { CoordenadaNoTexto.achar(it) } }
    // Posição atual: muda só ao andar 200 m, para que cada leitura do GPS não recomece a consulta.
    val pontoGps = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // The callback only stores the pair. ponto reads it just while temPosicao is true, so a stored
    // pair is ignored once the position is lost.
    AoAndar(vm) { la, lo -> pontoGps.value = la to lo }
    // Campo preenchido: só o que ele diz; vazio: a posição atual.
    val ponto = if (digitado.isNotBlank()) pontoDigitado else if (posicao.temPosicao) pontoGps.value else null
    val bacia = vm.bacia.collectAsState()
    val consultando = remember { mutableStateOf(false) }
    // Set to null at the start of each query and replaced by a list only when consultarNoPonto
    // returns.
    val relatorio = remember { mutableStateOf<List<Restricao>?>(null) }
    val naoConsultadas = remember { mutableStateOf<List<String>>(emptyList()) }

    // Um ponto novo: consulta a bacia (e o trecho enquadrado) e todas as camadas de restrição.
    LaunchedEffect(ponto) {
        // The effect is keyed on the pair, so a new point cancels a query still running for the
        // old one. A null point returns at once and leaves the old results in place; the screen
        // only shows them while ponto is non-null.
        val (lat, lon) = ponto ?: return@LaunchedEffect
        consultando.value = true
        relatorio.value = null
        // The basin result is not read in this effect. The vm.bacia state is passed on to the
        // item, and the share text reads vm.bacia.
        vm.consultarBaciaHidrografica(lat, lon)
        // The third argument is 0 for a typed point. For a GPS point it is the accuracy in metres,
        // read when the query starts, or 0 when the fix has none; a fix reported at 12 m sends
        // 12f.
        val r = vm.consultarNoPonto(lat, lon, if (ponto == pontoDigitado) 0f else posicao.precisaoM ?: 0f)
        relatorio.value = r.restricoes
        // Layers that did not answer are kept by name only, for display and for the shared text.
        naoConsultadas.value = r.semResposta.map { it.nome }
        consultando.value = false
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Relatório do ponto", voltar)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = digitado, onValueChange = { digitado = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Outro ponto (lat, lon ou UTM); vazio = posição atual") }, singleLine = true,
                    )
                    // Six decimals with Locale.US keep a dot as separator on any device, so
                    // (-19.5, -43.25) shows "-19.500000, -43.250000". Without a point, a blank
                    // field means no GPS fix yet, and any other text means the parser failed.
                    Mono(
                        ponto?.let { String.format(Locale.US, "%.6f, %.6f", it.first, it.second) }
                            ?: if (digitado.isBlank()) "Aguardando o GPS…" else "Coordenada não reconhecida.",
                    )
                    // Sharing waits for the query to end, so the text never goes out with the null
                    // report of a query in progress.
                    if (ponto != null && !consultando.value) {
                        BotaoLargo("Compartilhar relatório", secundario = true) {
                            compartilharRelatorioPonto(contexto, vm, ponto, relatorio.value, naoConsultadas.value)
                        }
                    }
                }
            }
            if (ponto != null) item {
                // The item receives the state holders themselves, not their current values, so it
                // follows the query as it runs.
                with(TelaRelatorioPontoItem(
                    contexto, vm, ponto, ponto.first, ponto.second,
                    bacia, consultando, relatorio, naoConsultadas,
                )) { invoke() }
            }
        }
    }
}

/** Uma camada de restrição: nome, se o ponto está dentro ou a que distância da borda, e a fonte. */
@Composable
internal fun LinhaRestricaoRelatorio(r: Restricao, lat: Double, lon: Double) {
    // Only DENTRO gets the alert background; any other classification is drawn as a nearby layer
    // with its distance.
    val dentro = r.classificacao == Restricao.DENTRO
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(if (dentro) Cores.alerta.copy(alpha = 0.25f) else Cores.superficie, RoundedCornerShape(Raios.compacto))
            .padding(10.dp),
    ) {
        // The title joins layer and legend with a dash when a legend exists; otherwise it shows
        // the layer alone.
        Text(r.legenda?.let { "${r.camada} — $it" } ?: r.camada, color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(situacaoRestricao(r), color = if (dentro) Cores.alertaClaro else Cores.atencaoClaro, fontSize = 13.sp)
        r.atributos.forEach { (k, v) -> Text("$k: $v", color = Cores.textoFraco, fontSize = 12.5.sp) }
        // Five decimals here against six in the header, with Locale.US for the dot separator.
        Text(
            "${r.fonte} · ponto ${String.format(Locale.US, "%.5f, %.5f", lat, lon)}",
            color = Cores.textoFraco, fontSize = 11.5.sp,
        )
    }
}

/**
 * Any classification other than DENTRO is treated as outside and reported by distance, rounded to
 * whole metres in Brazilian format: 152.6 becomes "a 153 m da borda".
 */
private fun situacaoRestricao(r: Restricao): String =
    if (r.classificacao == Restricao.DENTRO) "o ponto está dentro"
    else "a ${String.format(Locale("pt", "BR"), "%.0f", r.distanciaBordaM)} m da borda"

/**
 * Quem licencia no ponto: o município, se o ponto está num município que licencia atividades de
 * impacto local; senão o Estado, pelo SLA da Semad.
 */
@Composable
internal fun QuemLicencia(vm: CapturaViewModel, relatorio: List<Restricao>?, consultando: Boolean, abrirUrl: (String) -> Unit) {
    // Only a municipal licensing entry classified DENTRO counts. One that is merely near the point
    // is ignored, so the text falls through to the State case.
    val municipio = relatorio?.firstOrNull { ehMunicipioLicencia(it) && it.classificacao == Restricao.DENTRO }
    Text(
        when {
            // Branch order matters. During a query the report is null, so "Consultando…" must come
            // first. After that, a found municipality wins, a null report means there is no
            // result, and any other list means the State licenses.
            consultando && relatorio == null -> "Consultando…"
            // Without a legend, the name is the part of the layer name after ": ". When that
            // separator is missing, substringAfter returns the whole layer name.
            municipio != null -> "O município (${municipio.legenda ?: municipio.camada.substringAfter(": ")}) licencia as " +
                "atividades de impacto local (DN COPAM 213/2017); as demais, o Estado."
            relatorio == null -> "Sem consulta das camadas: não dá para dizer."
            else -> "O Estado: Semad/Feam, pelo Sistema de Licenciamento Ambiental (SLA). Este município não " +
                "aparece entre os que licenciam o impacto local."
        },
        color = Cores.texto, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp,
    )
    Text(
        "abrir o SLA ↗", Modifier.clickable { abrirUrl("https://ecosistemas.meioambiente.mg.gov.br/sla/") }.padding(vertical = 6.dp),
        color = Cores.bomClaro, fontSize = 12.5.sp,
    )
}

/** O relatório em texto, para o app de mensagens ou e-mail. */
private fun compartilharRelatorioPonto(
    ctx: Context, vm: CapturaViewModel, ponto: Pair<Double, Double>, relatorio: List<Restricao>?, naoConsultadas: List<String>,
) {
    val (lat, lon) = ponto
    // bacia, cursoDagua and basesPublicas are read from the view model at share time, so the text
    // carries their current values, not values captured with the report.
    val texto = buildString {
        append("RELATÓRIO DO PONTO ${String.format(Locale.US, "%.6f, %.6f", lat, lon)}\n")
        // Without a basin, the line reads "sem CH".
        append("Bacia: ${vm.bacia.value?.let { "${it.sigla} — ${it.nome}" } ?: "sem CH"}\n")
        vm.cursoDagua.value?.let {
            // The distance is rounded to whole metres, and an unnamed stream shows "sem nome".
            append("Curso d'água mais próximo: ${EnquadramentoCursoDagua.rotuloClasse(it.classe)} — ${it.nome ?: "sem nome"} " +
                "(${String.format(Locale("pt", "BR"), "%.0f", it.distanciaM)} m)\n")
        }
        append("Camadas de restrição:\n")
        // A null report counts as empty, and municipal licensing entries are dropped from the
        // listed layers.
        relatorio.orEmpty().filterNot { ehMunicipioLicencia(it) }.forEach { append("- ${it.camada}: ${situacaoRestricao(it)} (${it.fonte})\n") }
        // The fallback line is written for a null or empty report.
        if (relatorio.isNullOrEmpty()) append("- nenhuma camada respondeu\n")
        if (naoConsultadas.isNotEmpty()) append("Não consultadas agora: ${naoConsultadas.joinToString(", ")}\n")
        append(textoBasesPublicas(vm.basesPublicas.value, lat, lon))
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity. Any
    // exception from the launch, such as no app able to take plain text, becomes a warning through
    // vm.avisar instead of a crash.
    runCatching {
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto), "Relatório do ponto",
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { vm.avisar("Não foi possível compartilhar o relatório.") }
}
