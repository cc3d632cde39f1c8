/*
 * Renders the verdict for checking a list of files: a bold summary line and, when something fails,
 * a warning paragraph. The failure count comes in as alterados instead of being counted from
 * lista, so the two must agree for the text to make sense.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.captura.Integridade

/**
 * Conteúdo do cartão de veredito da conferência de uma lista de arquivos.
 */
class VereditoIntegridadeLista(
    private val alterados: Int,
    private val lista: List<Integridade.Conferencia>,
) {
    @Composable
    fun ColumnScope.Conteudo() {
        // With alterados 2 and five entries the line reads "2 de 5 arquivos NÃO conferem."; zero
        // gives the all-match line instead.
        Text(
            if (alterados == 0)
                "Todos os ${lista.size} arquivos conferem."
            else "$alterados de ${lista.size} arquivos NÃO conferem.",
            color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
        )
        if (alterados > 0) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Arquivo alterado ou ausente perde o valor probatório. A causa mais comum " +
                    "é ter passado por aplicativo de mensagem, que recomprime a imagem.",
                color = Color.White, fontSize = 12.5.sp, lineHeight = 17.sp,
            )
        }
    }

}
