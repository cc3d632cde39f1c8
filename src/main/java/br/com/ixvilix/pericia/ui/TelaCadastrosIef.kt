package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Limites anuais da isenção de registro da pessoa física que explora lenha e madeira na sua propriedade (Decreto 47.749/2019, art. 109, V). */
private const val NATIVA_ISENTA_M3 = 200.0
private const val EXOTICA_ISENTA_M3 = 300.0

/**
 * Cadastros no IEF: se a exploração anual de lenha e madeira da pessoa física exige o registro de
 * produtor/consumidor, e os cadastros que o imóvel rural precisa, com os links.
 */
@Composable
fun TelaCadastrosIef(vm: CapturaViewModel, voltar: () -> Unit) {
    val contexto = LocalContext.current
    var nativa by rememberSaveable { mutableStateOf("") }
    var exotica by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Cadastros IEF", voltar)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Rotulo("REGISTRO DE PRODUTOR OU CONSUMIDOR")
            OutlinedTextField(
                value = nativa, onValueChange = { nativa = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Lenha e madeira de nativas por ano (m³)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            )
            OutlinedTextField(
                value = exotica, onValueChange = { exotica = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Lenha e madeira de exóticas por ano (m³)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            )
            // Vazio vale 0; preenchido com o que não é número não dá veredito.
            val n = if (nativa.isBlank()) 0.0 else nativa.trim().replace(',', '.').toDoubleOrNull()
            val e = if (exotica.isBlank()) 0.0 else exotica.trim().replace(',', '.').toDoubleOrNull()
            if ((nativa.isNotBlank() || exotica.isNotBlank()) && n != null && e != null) {
                val isento = n <= NATIVA_ISENTA_M3 && e <= EXOTICA_ISENTA_M3
                CartaoVeredito(positivo = isento) {
                    Text(if (isento) "ISENTO DO REGISTRO NO IEF" else "PRECISA DO REGISTRO NO IEF", color = androidx.compose.ui.graphics.Color.White)
                    Text(
                        "Pessoa física na própria propriedade: isenta até ${NATIVA_ISENTA_M3.toInt()} m³/ano de nativas e " +
                            "${EXOTICA_ISENTA_M3.toInt()} m³/ano de exóticas (Decreto 47.749/2019, art. 109, V; registro no art. 108).",
                        color = androidx.compose.ui.graphics.Color.White, fontSize = Tipos.detalhe,
                    )
                }
            }
            Rotulo("CADASTROS DO IMÓVEL RURAL")
            CartaoItem {
                Text("CAR — Cadastro Ambiental Rural", color = Cores.texto, fontSize = Tipos.corpoPequeno)
                Text("Obrigatório para todo imóvel rural (Lei 12.651/2012, art. 29; Lei 20.922/2013, art. 30).", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                AcaoTexto("abrir o SICAR ↗", Cores.bomClaro) { abrirLink(contexto, "https://www.car.gov.br/") }
            }
            CartaoItem {
                Text("Intervenção ambiental e produção florestal", color = Cores.texto, fontSize = Tipos.corpoPequeno)
                Text("Supressão, corte de árvores isoladas e intervenção em APP dependem de autorização prévia (Decreto 47.749/2019, art. 1º).", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                AcaoTexto("abrir o IEF ↗", Cores.bomClaro) { abrirLink(contexto, "https://ief.mg.gov.br/") }
            }
        }
    }
}
