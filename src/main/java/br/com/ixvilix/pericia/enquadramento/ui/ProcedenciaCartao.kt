/*
 * Shows the base's provenance from a string-keyed map: a warning paragraph in the attention
 * colour, then rows for extraction date and coverage.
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
fun ProcedenciaCartao(regras: Regras) {
    val p = regras.procedencia
    // A missing warning key renders empty text, whereas the rows below fall back to a dash.
    Text(p["aviso"] ?: "", color = Cores.atencao, fontSize = 13.5.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(8.dp))
    LinhaDado("Extraída em", p["extraido_em"] ?: "—")
    LinhaDado("Cobertura", p["cobertura"] ?: "—")
}
