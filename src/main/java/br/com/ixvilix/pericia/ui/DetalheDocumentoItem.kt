/*
 * Renders the detail block for one captured document inside a lazy list: page count with a note
 * about image-read pages, the extracted type as a tinted pill, a shortened hash, and two
 * equal-width action buttons. Actions go to the view model, and the delete button takes its
 * two-step state from a flag owned by the caller.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento

/**
 * The confirmation flag is passed in rather than created here, so its value lives wherever the
 * caller keeps it.
 */
@Composable
internal fun LazyItemScope.DetalheDocumentoItem(
    documento: Documento,
    resultado: ExtratorDocumento.Resultado,
    model: CapturaViewModel,
    voltar: () -> Unit,
    confirmarExclusao: MutableState<Boolean>,
) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // With paginas = 5 and paginasOcr = 2 this reads "5 página(s) · 2 lida(s) por imagem,
            // confira com mais atenção"; with paginasOcr = 0 it is just "5 página(s)".
            Text(
                "${documento.paginas} página(s)${if (documento.paginasOcr > 0) " · ${documento.paginasOcr} lida(s) por imagem, confira com mais atenção" else ""}",
                color = Cores.textoFraco,
                fontSize = Tipos.detalhe,
            )
            // The first padding spaces the pill from its neighbours, the background is drawn after
            // it, and the second padding sits inside the coloured shape.
            Text(
                resultado.tipo.rotulo,
                Modifier
                    .padding(vertical = 4.dp)
                    .background(Cores.bom.copy(alpha = 0.2f), RoundedCornerShape(Raios.pilula))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Cores.bomClaro,
                fontSize = Tipos.corpoPequeno,
                fontWeight = FontWeight.SemiBold,
            )
            // take(16) shows the first 16 characters of the hash, or the whole string if it is
            // shorter.
            Mono("SHA-256 ${documento.sha256.take(16)}…", tamanho = 12)
            Spacer(Modifier.height(8.dp))
            // Both buttons use weight(1f), so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BotaoLargo(
                    "Abrir PDF",
                    onClick = { model.abrirPdf(documento) },
                    modifier = Modifier.weight(1f),
                )
                // Reading the value during composition makes the label switch once the flag
                // becomes true, while onClick re-reads it at click time.
                val excluindo = confirmarExclusao.value
                // First click asks for confirmation; the second deletes and leaves the screen
                BotaoLargo(
                    if (excluindo) "Confirmar exclusão" else "Excluir",
                    onClick = {
                        if (confirmarExclusao.value) {
                            // The deletion is requested before voltar() leaves the screen.
                            model.excluirDocumento(documento)
                            voltar()
                        } else {
                            // Only this line changes the flag, and only to true.
                            confirmarExclusao.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
