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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.ixvilix.pericia.taxas.TaxaUfemg
import java.util.Locale

/** Valor em reais no formato brasileiro: "R$ 1.234,56". */
internal fun reais(v: Double): String = String.format(Locale("pt", "BR"), "R$ %,.2f", v)

/**
 * Taxas em UFEMG: a taxa florestal de um produto pela quantidade (que pode vir de Ler documento)
 * e a taxa de licenciamento de um código da DN 217 numa classe, da tabela do exercício.
 */
@Composable
fun TelaTaxaUfemg(vm: CapturaViewModel, voltar: () -> Unit) {
    // Computes state fees in UFEMG and their value in reais from the table the view model exposes.
    // It covers the forest fee for a chosen item and quantity, and the licensing fee for an
    // activity code and class. The quantity is a single Double state, fed by the slider, by the
    // text field, or by a value handed over under the key "taxa_ufemg". origem records that the
    // quantity came from a document and is cleared by any manual change. Nothing below the header
    // is drawn until the table exists.
    val tabela by vm.tabelaTaxas.collectAsState()
    var codigoItem by rememberSaveable { mutableStateOf<String?>(null) }
    // The single source of truth for the quantity; the slider and the text field both derive their
    // display from it.
    var quantidade by rememberSaveable { mutableStateOf(0.0) }
    // O texto como foi digitado ("2," no meio de "2,5"), mostrado enquanto é a quantidade em uso.
    var quantidadeDigitada by rememberSaveable { mutableStateOf("") }
    var origem by rememberSaveable { mutableStateOf<String?>(null) }
    var codigoAtividade by rememberSaveable { mutableStateOf("") }
    var classe by rememberSaveable { mutableStateOf(3) }

    // Documento → taxa: a quantidade e, pela unidade, o primeiro item que a usa.
    LaunchedEffect(tabela) {
        // The effect runs again whenever the table changes and waits for it to be non-null, since
        // the item is chosen by searching the table.
        val t = tabela ?: return@LaunchedEffect
        vm.consumirValor("taxa_ufemg")?.let { v ->
            quantidade = v.valor
            origem = v.origem
            // Selects the first forest item with the value's unit. When none matches, the current
            // choice stays.
            codigoItem = t.taxaFlorestal.firstOrNull { it.unidade == v.unidade }?.codigo ?: codigoItem
        }
    }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Taxa (UFEMG)", voltar)
        val t = tabela
        if (t == null) {
            Vazio("Tabela de taxas indisponível", "O arquivo da tabela não pôde ser lido.")
            // Without a table, only the header and the empty message are shown.
            return@Column
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                String.format(Locale("pt", "BR"), "UFEMG %d: R$ %.4f · %s", t.exercicio, t.valorUfemg, t.fonte),
                color = Cores.textoFraco, fontSize = Tipos.detalhe,
            )
            Rotulo("TAXA FLORESTAL")
            t.taxaFlorestal.forEach { item ->
                ChipPilula("${item.codigo} ${item.especificacao} (${item.unidade})", codigoItem == item.codigo, Modifier.fillMaxWidth()) {
                    codigoItem = item.codigo
                }
            }
            val item = t.taxaFlorestal.firstOrNull { it.codigo == codigoItem }
            if (item != null) {
                // The slider range depends on the item's unit. Moving the slider drops origem,
                // because the quantity no longer comes from the document.
                val maximo = FaixaQuantidade.maximo(item.unidade)
                Slider(
                    value = FaixaQuantidade.paraBarra(quantidade, maximo),
                    onValueChange = { quantidade = FaixaQuantidade.deBarra(it, maximo); origem = null },
                )
                OutlinedTextField(
                    value = quantidadeDigitada.takeIf { it.replace(',', '.').toDoubleOrNull() == quantidade }
                        ?: String.format(Locale("pt", "BR"), "%.2f", quantidade).trimEnd('0').trimEnd(','),
                    onValueChange = { s -> quantidadeDigitada = s; s.replace(',', '.').toDoubleOrNull()?.let { quantidade = it; origem = null } },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Quantidade (${item.unidade})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                )
                origem?.let { Text("Do documento: $it", color = Cores.textoFraco, fontSize = Tipos.detalhe) }
                // The caption lays out the table terms next to the result from TaxaUfemg.calcular:
                // the fixed part plus the per-unit part times the quantity, all times the UFEMG
                // value.
                CartaoResultado(
                    "Taxa florestal", reais(TaxaUfemg.calcular(item, quantidade, t.valorUfemg)),
                    String.format(Locale("pt", "BR"), "(%.2f + %.4f × %.2f %s) UFEMG × R$ %.4f",
                        item.fixoUfemg, item.variavelUfemgPorUnidade, quantidade, item.unidade, t.valorUfemg),
                )
            }
            Rotulo("TAXA DE LICENCIAMENTO")
            OutlinedTextField(
                value = codigoAtividade, onValueChange = { codigoAtividade = it.uppercase(Locale.ROOT) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Código da atividade (DN 217), ex.: A-03-01-8") }, singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..6).forEach { c -> ChipPilula("Classe $c", classe == c, Modifier.weight(1f)) { classe = c } }
            }
            val codigo = codigoAtividade.trim()
            if (codigo.isNotEmpty()) {
                // A code starting with G is looked up as the G listing and links to urlG; any
                // other code links to urlAf.
                val listagemG = codigo.startsWith("G")
                val valor = t.valor(codigo, classe, listagemG)
                if (valor != null) {
                    // The table value is in UFEMG and is converted here: 100 UFEMG at R$ 5.0000
                    // shows R$ 500,00.
                    CartaoResultado(
                        "Taxa de licenciamento", reais(valor * t.valorUfemg),
                        String.format(Locale("pt", "BR"), "%.2f UFEMG × R$ %.4f · %s, classe %d", valor, t.valorUfemg, codigo, classe),
                    )
                } else {
                    Text("Sem valor na tabela para $codigo na classe $classe.", color = Cores.atencaoClaro, fontSize = Tipos.corpoPequeno)
                }
                // The link opens with the view model's application as context.
                AcaoTexto("tabela oficial ↗", Cores.bomClaro) { abrirLink(vm.getApplication(), if (listagemG) t.urlG else t.urlAf) }
            }
        }
    }
}
