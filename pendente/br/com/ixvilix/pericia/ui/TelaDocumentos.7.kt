package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import br.com.ixvilix.pericia.documento.ValorDoDocumento
import java.util.Locale

@Composable
internal fun SecaoFatos(
    vm: CapturaViewModel,
    r: ExtratorDocumento.Resultado,
    abrir: (String) -> Unit,
) {
    TituloBloco("Informações-chave")
    Column(
        Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // groupBy keeps the order in which each type first appears, so cards follow the document's
        // order and each type gets exactly one card.
        val agrupado = r.fatos.groupBy { it.tipo }
        for ((tipo, lista) in agrupado) {
            CartaoItem {
                // Locale.ROOT keeps the uppercasing the same on every device language.
                Text(
                    tipo.uppercase(Locale.ROOT),
                    color = Cores.textoFraco,
                    fontSize = Tipos.rotulo,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                for (f in lista.take(8)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) lets the value take the remaining width, keeping the page
                        // number at the end of the row.
                        Text(
                            f.valor,
                            Modifier.weight(1f),
                            color = Cores.texto,
                            fontSize = Tipos.corpoPequeno,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text("p. ${f.pagina}", color = Cores.textoFraco, fontSize = Tipos.detalhe)
                    }
                    // The excerpt is capped at three lines so long passages don't stretch the
                    // card.
                    Text(
                        f.trecho,
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // A fact whose numeric value fits a calculator offers an action
                    // that sends the value there and opens that calculator.
                    val usar = when (f.tipo) {
                        "Volume" -> ValorDoDocumento.volumeM3(f.valor)?.let {
                            Triple(
                                "calcular a taxa ›",
                                "taxa_ufemg",
                                ValorDoDocumento.Enviado("taxa_ufemg", it, "m³", f.valor),
                            )
                        }
                        "Área" -> ValorDoDocumento.areaHa(f.valor)?.let {
                            Triple(
                                "calcular a taxa ›",
                                "taxa_ufemg",
                                ValorDoDocumento.Enviado("taxa_ufemg", it, "ha", f.valor),
                            )
                        }
                        "Vazão" -> ValorDoDocumento.vazaoLs(f.valor)?.let {
                            Triple(
                                "usar no Uso insignificante ›",
                                "recursos_hidricos",
                                ValorDoDocumento.Enviado("recursos_hidricos", it, "L/s", f.valor),
                            )
                        }
                        else -> null
                    }
                    // usar is null when the type has no matching calculator or the value fails to
                    // parse, and then no action is offered.
                    if (usar != null) {
                        // The Triple holds the link label, the destination route and the payload,
                        // in that order.
                        val (rotulo, alvo, env) = usar
                        // The value is handed to the view model before the destination is opened.
                        AcaoTexto(rotulo, onClick = { vm.enviarValor(env); abrir(alvo) })
                    }
                }
                // Only the first 8 facts of a type are listed; the rest are counted here, so 11
                // facts show "+3 no documento".
                if (lista.size > 8) {
                    Text(
                        "+${lista.size - 8} no documento",
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                    )
                }
            }
        }
    }
}
