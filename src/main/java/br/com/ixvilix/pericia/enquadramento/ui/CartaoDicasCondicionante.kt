/*
 * Shows a collapsible card that, once opened with a complete activity code, loads the typical
 * conditions for that code from the app's bundled assets and lists them, marking the ones similar
 * to the given description. Open state and typed code are kept with rememberSaveable, while the
 * loaded result and the loaded flag are plain remembered state rebuilt by the effect. The effect
 * reruns whenever the valid code or open state changes, and the when block turns that state into a
 * prompt, nothing, an empty notice or the list.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.norma.DicaAtividade
import br.com.ixvilix.pericia.enquadramento.norma.Dicas
import br.com.ixvilix.pericia.enquadramento.norma.DicasCondicionante
import br.com.ixvilix.pericia.ui.Cores
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Anchored pattern: one letter A–H, then two digits, two digits and one digit separated by dashes,
 * so "B-01-02-3" matches but "B-01" or "B-01-02" do not.
 */
private val CODIGO_DN217 = Regex("^[A-H]-\\d{2}-\\d{2}-\\d$")

@Composable
fun CartaoDicasCondicionante(
    codigoInicial: String?,
    descricao: String,
    modifier: Modifier = Modifier,
) {
    var aberto by rememberSaveable { mutableStateOf(false) }
    // Keyed on codigoInicial, so a new initial code replaces whatever the user typed; a null
    // initial code becomes an empty string, which never matches.
    var codigo by rememberSaveable(codigoInicial) { mutableStateOf(codigoInicial ?: "") }
    var dica by remember { mutableStateOf<DicaAtividade?>(null) }
    // Separates "still loading" from "loaded and found nothing", so the empty notice does not show
    // before the first load finishes.
    var buscou by remember { mutableStateOf(false) }
    val contexto = LocalContext.current

    // Só vale o código completo A-00-00-0; uma família sozinha não serve.
    val codigoValido = codigo.trim().uppercase().let { if (CODIGO_DN217.matches(it)) it else null }

    // Carrega as dicas só com o painel aberto, fora da thread principal.
    LaunchedEffect(codigoValido, aberto) {
        if (aberto && codigoValido != null) {
            // Changing the code or closing the panel cancels this coroutine; withContext then
            // throws on return, so a stale result is never assigned.
            dica = withContext(Dispatchers.IO) {
                // The file name picked by Dicas.carregar is resolved under norma/dicas in the app
                // assets.
                Dicas.carregar(codigoValido) { nome -> contexto.assets.open("norma/dicas/$nome") }
            }
            // Set even when the load returns null, which selects the empty notice below.
            buscou = true
        } else {
            // Clearing here makes each reopening or code change start from an unloaded state.
            dica = null
            buscou = false
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Cores.superficie, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = (if (aberto) "▾" else "▸") + " O que os pareceres da atividade costumam exigir",
            color = Cores.bomClaro,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable { aberto = !aberto }
                .padding(vertical = 2.dp),
        )

        if (aberto) {
            Spacer(Modifier.height(6.dp))

            OutlinedTextField(
                value = codigo,
                onValueChange = { codigo = it },
                label = { Text("Código da atividade") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            when {
                codigoValido == null -> Nota(
                    "Informe o código da atividade para ver as condicionantes típicas."
                )
                // A valid code whose load has not finished shows nothing yet.
                !buscou -> Unit
                // A missing result and an empty condition list get the same notice.
                dica == null || dica!!.condicionantes.isEmpty() -> Nota(
                    "Não há condicionantes de pareceres públicos desta atividade para mostrar " +
                        "(atividade só de LAS Cadastro, que não gera parecer, ou sem decisão " +
                        "publicada). Isso não quer dizer que ela não tenha particularidades."
                )
                else -> {
                    // Liga as condicionantes típicas à descrição; as parecidas recebem "≈".
                    val ligadas = DicasCondicionante.ligar(descricao, dica!!.condicionantes)
                    ligadas.forEach { l ->
                        Spacer(Modifier.height(8.dp))
                        // Entries flagged as similar by DicasCondicionante.ligar get "≈", all
                        // others a bullet.
                        val marca = if (l.parecida) "≈ " else "• "
                        Text(
                            text = marca + l.item.texto,
                            color = Cores.texto,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                        // The deadline line is shown only when the item has a detail.
                        l.item.detalhe?.let {
                            Text(
                                text = "Prazo típico: $it",
                                color = Cores.textoFraco,
                                fontSize = 12.5.sp,
                                modifier = Modifier.padding(start = 12.dp),
                            )
                        }
                        // The charge scale is drawn only when the item has one, indented under the
                        // text.
                        l.item.cobranca?.let { c ->
                            EscalaCobranca(c, Modifier.padding(start = 12.dp, top = 2.dp), "aparece")
                        }
                    }
                    Nota(
                        "≈ marca as parecidas com o texto que você digitou. Vem de pareceres " +
                            "públicos da atividade; mostra o padrão recorrente, não interpreta a " +
                            "sua licença nem vincula o órgão."
                    )
                }
            }
        }
    }
}

/**
 * Shared muted footnote style with its own top spacing, used for all three messages.
 */
@Composable
private fun Nota(texto: String) {
    Spacer(Modifier.height(8.dp))
    Text(text = texto, color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 18.sp)
}
