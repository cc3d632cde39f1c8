/*
 * Renders the verdict for checking a whole session from one ConferenciaSessao.Resultado: a
 * summary, file and tree lines, records outside the tree, up to eight problem items and the time
 * caveat. It keeps no state besides resultado and refilters itens on each composition, and as a
 * ColumnScope extension it must run inside a Column.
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

import br.com.ixvilix.pericia.captura.ConferenciaSessao

/**
 * Conteúdo do cartão de veredito da conferência da sessão inteira: resumo, arquivos,
 * árvore, itens com problema e a ressalva de tempo.
 */
class VereditoConferenciaSessao(
    private val resultado: ConferenciaSessao.Resultado,
) {
    @Composable
    fun ColumnScope.Conteudo() {
        // O resumo por extenso, em negrito.
        Text(
            resultado.resumo(),
            color = Color.White,
            fontSize = Tipos.corpoPequeno,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
        )

        // Campos em texto corrido. Nada em mono.
        Spacer(Modifier.height(10.dp))
        // The two numbers come from different fields: arquivosIntegros against the size of itens,
        // so 7 and 10 give "7 de 10 conferem".
        Text(
            "ARQUIVOS: ${resultado.arquivosIntegros} de ${resultado.itens.size} conferem " +
                "com o hash gravado na captura.",
            color = Color.White,
            fontSize = Tipos.explicativo,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            when {
                // Branches are tried in order, so an unsealed session reads as open even if
                // arvoreConfere is true.
                !resultado.selada ->
                    "ÁRVORE: vistoria ainda aberta, sem raiz selada."
                // Only a sealed session whose root does not match reaches the else, which shows
                // the first 16 characters of the recalculated root.
                resultado.arvoreConfere ->
                    "ÁRVORE: os ${resultado.itens.size} registros fecham na raiz selada."
                else ->
                    "ÁRVORE: a raiz recalculada é ${resultado.raizRecalculada.take(16)}… " +
                        "e não bate com a selada."
            },
            color = Color.White,
            fontSize = Tipos.explicativo,
            lineHeight = 16.sp,
        )

        // Registros que não pertencem à árvore, avisados só quando a raiz selada confere.
        val naoDaArvore = resultado.itens.filter { !it.pertenceAArvore }
        // All three conditions must hold, so an unsealed or mismatched session shows no count here
        // whatever pertenceAArvore says.
        if (resultado.selada && naoDaArvore.isNotEmpty() && resultado.arvoreConfere) {
            Spacer(Modifier.height(3.dp))
            Text(
                "${naoDaArvore.size} registro(s) não fecham na raiz.",
                color = Color.White,
                fontSize = Tipos.explicativo,
                lineHeight = 16.sp,
            )
        }

        // O que de fato está errado, item por item (no máximo oito).
        val comProblema = resultado.itens.filter { it.estadoArquivo != ConferenciaSessao.EstadoArquivo.INTEGRO }
        // Any state other than INTEGRO counts as a problem, and each bullet shows the enum
        // constant's name in lower case.
        if (comProblema.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            comProblema.take(8).forEach { item ->
                Text(
                    "• ${item.rotulo}: ${item.estadoArquivo.name.lowercase()}",
                    color = Color.White,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
            }
            // Overflow fits on one line: with 11 problem items, eight bullets are followed by "e
            // mais 3…".
            if (comProblema.size > 8) {
                Text(
                    "• e mais ${comProblema.size - 8}…",
                    color = Color.White,
                    fontSize = 12.5.sp,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // The caveat text is read from resultado and drawn in slightly translucent white, set
        // apart from the lines above.
        Text(
            resultado.RESSALVA_TEMPO,
            color = Color(0xE6FFFFFF),
            fontSize = Tipos.detalhe,
            lineHeight = 14.sp,
        )
    }
}
