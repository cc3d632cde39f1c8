/*
 * Connects a tool's info button to a dialog through shared Compose state. InfoFerramenta holds a
 * tool's name, summary and limits text plus two flags backed by mutableStateOf, so writing them
 * recomposes any reader. localInfoFerramenta lets a screen supply the current tool to its
 * descendants and yields null when none is provided. BotaoInfo sets aberto to true on tap, and
 * DialogoInfo reads aberto and shows the text until the user dismisses or confirms, both of which
 * set it back to false. The button and the dialog must receive the same instance, and DialogoInfo
 * has to be placed in the composition for a tap to show anything.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta

/** Descrição resumida de uma ferramenta. */
class InfoFerramenta(
    val nome: String,
    val resumo: String,
    val limite: String,
) {
    /** Se está exibida no cabeçalho. */
    var mostradoNoCabecalho by mutableStateOf(false)

    /** Se o bloco resumido está aberto. */
    var aberto by mutableStateOf(false)
}

/** A ferramenta em que a tela está; null fora de uma ferramenta (câmera, vistorias). */
val localInfoFerramenta: ProvidableCompositionLocal<InfoFerramenta?> = compositionLocalOf { null }

/** O ⓘ da ferramenta: tocar abre o [DialogoInfo]. */
@Composable
fun BotaoInfo(info: InfoFerramenta, modifier: Modifier = Modifier) {
    // Padding is chained after clickable and semantics, so the 8dp on each side belongs to the
    // touch target: the 22dp icon gets a 38dp tappable square labelled "Sobre" plus the tool name
    // for accessibility.
    Box(
        modifier
            .clickable(role = Role.Button) { info.aberto = true }
            .semantics { contentDescription = "Sobre ${info.nome}" }
            .padding(8.dp),
    ) {
        DesenharIcone(IconeGaveta.INFO, Cores.texto, 22.dp)
    }
}

/** O que a ferramenta faz e o que ela NÃO faz; aparece enquanto [InfoFerramenta.aberto]. */
@Composable
fun DialogoInfo(info: InfoFerramenta) {
    // Nothing is emitted while closed; setting aberto to true triggers recomposition, and this
    // check then lets the dialog through.
    if (!info.aberto) return
    // Tapping outside, pressing back and pressing "Entendi" all clear the same flag, so the dialog
    // can be reopened later.
    AlertDialog(
        onDismissRequest = { info.aberto = false },
        confirmButton = { TextButton(onClick = { info.aberto = false }) { Text("Entendi") } },
        title = { Text(info.nome, color = Cores.texto, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text(info.resumo, color = Cores.texto, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp)
                // This heading in the alert colour separates the summary above from the limits
                // text below.
                Text(
                    "O QUE NÃO FAZ",
                    Modifier.padding(top = 14.dp, bottom = 4.dp),
                    color = Cores.alertaClaro,
                    fontSize = Tipos.rotulo,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp,
                )
                Text(info.limite, color = Cores.textoFraco, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp)
            }
        },
        containerColor = Cores.superficie,
    )
}
