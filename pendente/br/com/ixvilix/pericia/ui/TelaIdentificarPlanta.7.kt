package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.FloraProtegida

// Conferir por nome: digita-se o nome e mostra a situação, com sugestões de correção.
@Composable
private fun ConferirPeloNome(base: FloraProtegida.Base) {
    // rememberSaveable keeps the typed name across configuration changes such as rotation.
    var nome by rememberSaveable { mutableStateOf("") }
    // Keyed on nome, so suggestions are recomputed only when the text changes. They are not saved,
    // but are rebuilt from the restored name.
    val sugeridas = remember(nome) { FloraProtegida.sugerir(base, nome) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = nome,
            onValueChange = { nome = it },
            label = { Text("Nome da planta") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Correção de digitação: quando o nome não bate, sugere os mais parecidos num toque.
        if (sugeridas.isNotEmpty() && sugeridas.none { it.equals(nome.trim(), ignoreCase = true) }) {
            // Scrolls sideways, so a long list of suggestions stays on one line.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A tap replaces the whole field with the suggestion. The row then hides only if
                // the new list contains that name, compared trimmed and case-insensitively.
                sugeridas.forEach { s ->
                    Text(
                        s,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Raios.pilula))
                            .background(Cores.neutro)
                            .clickable { nome = s }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Cores.texto, fontSize = 13.sp, fontStyle = FontStyle.Italic
                    )
                }
            }
        }
        val resultado = remember(nome) { FloraProtegida.consultar(base, nome) }
        // Mostra o resultado assim que o usuário digita um nome razoável (>= 2 palavras ou
        // >= 4 letras quando já consta na lista imune).
        val palavras = nome.trim().split(Regex("\\s+"))
        // split on an empty string yields one element, so blank input never shows a card. Example:
        // "Ipê" (one word, 3 letters) stays hidden, while any two-word name shows even without an
        // immune entry.
        val mostrar = palavras.size >= 2 ||
            (nome.trim().length >= 4 && resultado.imune != null)
        if (mostrar) {
            Spacer(Modifier.height(8.dp))
            CartaoItem {
                Text(resultado.nome, color = Cores.texto, fontSize = 16.sp,
                    fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                SelosSituacao(resultado, base)
                DetalheSituacao(resultado, base)
            }
        }
    }
}
