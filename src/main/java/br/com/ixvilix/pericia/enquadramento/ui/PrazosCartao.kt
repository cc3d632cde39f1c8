/*
 * Shows the deadline texts from the rules' general section as labelled rows, then the deadline
 * note below them in smaller, dimmer text.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.enquadramento.norma.Regras

@Composable
fun PrazosCartao(regras: Regras) {
    LinhaDado("Análise", regras.gerais.prazoAnaliseTexto)
    LinhaDado("Com EIA-Rima", regras.gerais.prazoAnaliseEiaTexto)
    LinhaDado("Renovação", regras.gerais.renovacaoTexto)
    Spacer(Modifier.height(6.dp))
    // The note is shown without a label or fallback, so the stored string appears exactly as read.
    Text(regras.gerais.observacaoPrazo, color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 18.sp)
}
