/*
 * Renders the export and optional sealing step of a guided inspection. Two side-by-side buttons
 * hand the session to the view model for PDF or DOCX export. A sealing offer appears below them
 * only for unsealed sessions with photos.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Sessao

internal class TelaVistoriaGuiadaPasso(
    private val s: Sessao, private val temConteudo: Boolean,
    private val vm: CapturaViewModel, private val confirmarSelo: MutableState<Sessao?>,
) {
    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column, and its rows
     * stack under the caller's content.
     */
    @Composable
    fun ColumnScope.Passo() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both boxes take weight 1f, so each button gets half the row width.
            Box(modifier = Modifier.weight(1f)) {
                // Only PDF is styled primary, and only while there is content. With temConteudo
                // false, both buttons are disabled.
                BotaoLargo("Relatório PDF", enabled = temConteudo, primario = temConteudo) { vm.exportar(s, "pdf") }
            }
            Box(modifier = Modifier.weight(1f)) {
                BotaoLargo("Editável DOCX", enabled = temConteudo) { vm.exportar(s, "docx") }
            }
        }

        // A null raizMerkle marks an unsealed session. With zero photos there is nothing to hash,
        // so the offer stays hidden.
        if (s.raizMerkle == null && s.qtdFotos > 0) {
            // Tapping does not seal. It only stores the session in confirmarSelo for whatever
            // observes that state to confirm.
            Text(
                "Opcional: selar a vistoria",
                modifier = Modifier
                    .clickable { confirmarSelo.value = s }
                    .padding(top = 10.dp, bottom = 2.dp),
                color = Cores.bomClaro, fontSize = Tipos.corpoPequeno, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Reforça a prova: une os hashes das fotos numa raiz de Merkle assinada pelo aparelho. " +
                    "Depois de selada, não entram mais fotos.",
                color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 16.sp,
            )
        }

    }
}
