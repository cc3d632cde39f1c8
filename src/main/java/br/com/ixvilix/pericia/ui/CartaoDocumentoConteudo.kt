/*
 * Draws the inner content of a document card: an icon, the document name, a details line, an
 * optional summary of its extracted result, and a trailing chevron. The summary is read from a
 * State during composition. While that state is null the card shows without it, and it recomposes
 * to add the summary once a result arrives.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.DocumentoGeo
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import br.com.ixvilix.pericia.ferramentas.DesenharIcone
import br.com.ixvilix.pericia.ferramentas.IconeGaveta

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun CartaoDocumentoConteudo(
    documento: Documento,
    resumo: State<ExtratorDocumento.Resultado?>
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DesenharIcone(IconeGaveta.DOCUMENTO, Cores.textoFraco, 26.dp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives this column all the width left after the icon and chevron, which
            // keeps the chevron at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    documento.nome,
                    color = Cores.texto,
                    fontSize = Tipos.corpo,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
                // The import time is read as epoch milliseconds and formatted in the default time
                // zone with a Brazilian Portuguese locale.
                Text(
                    "${documento.paginas} página(s) · " +
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(documento.importadoEm)),
                    color = Cores.textoFraco,
                    fontSize = Tipos.detalhe
                )
                val r = resumo.value
                if (r != null) {
                    // Conta só as coordenadas que não são vértices.
                    val pontos = r.coordenadas.count { !DocumentoGeo.ehVertice(it, r) }
                    // Zero counts become null and are dropped. For example, a result with 2
                    // sequences, no free points and 1 condicionante gives the type label, then "2
                    // área(s) · 1 prazo(s)".
                    val resumoTexto = listOfNotNull(
                        r.tipo.rotulo,
                        r.sequencias.size.takeIf { it > 0 }?.let { "$it área(s)" },
                        pontos.takeIf { it > 0 }?.let { "$it ponto(s)" },
                        r.condicionantes.size.takeIf { it > 0 }?.let { "$it prazo(s)" }
                    ).joinToString(" · ")
                    Text(resumoTexto, color = Cores.bomClaro, fontSize = Tipos.detalhe)
                }
            }
            Text("›", color = Cores.textoFraco, fontSize = 22.sp)
        }
    }
