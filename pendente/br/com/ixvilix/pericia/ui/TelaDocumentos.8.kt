package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.documento.ExtratorDocumento

// Lists the DN 217 activity codes cited in the document, each with its page,
// followed by a shortcut that opens the classification screen.
@Composable
private fun SecaoCodigos(
    resultado: ExtratorDocumento.Resultado,
    abrir: (String) -> Unit
) {
    TituloBloco("Atividades da DN 217 citadas")
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An empty list renders no cards, but the title and the shortcut still appear.
        resultado.codigos.forEach { codigo ->
            CartaoItem {
                Text(
                    codigo.codigo,
                    Modifier,
                    Cores.bomClaro,
                    Tipos.corpo,
                    fontWeight = FontWeight.Bold
                )
                // A null description adds no line, so that card shows only the code and its page.
                codigo.descricao?.let {
                    Text(
                        it,
                        Modifier,
                        Cores.texto,
                        Tipos.corpoPequeno,
                        lineHeight = 19.sp
                    )
                }
                Text(
                    "p. ${codigo.pagina}",
                    Modifier,
                    Cores.textoFraco,
                    Tipos.detalhe
                )
            }
        }
        // This sits outside the loop, so the shortcut appears once and still shows when no codes
        // were found. The key passed to abrir is a fixed string.
        AcaoTexto("Abrir o Enquadramento DN 217", onClick = { abrir("enquadramento") })
    }
}
