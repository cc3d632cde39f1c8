/*
 * Builds the location form from state owned by the caller. The text field writes the typed
 * coordinate into coordenada, while the parsed reading arrives separately as lida and drives the
 * feedback under the field. Two buttons and a link hand work outward: a file import through
 * antesFoto, a layer check through the view model, and a package picker. erroImportacaoGeo,
 * pacoteInstalado and deteccao are only read here and rendered as messages and results.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.enquadramento.geo.DeteccaoLocacional
import br.com.ixvilix.pericia.geo.Coordenadas
import br.com.ixvilix.pericia.geo.Utm

/**
 * Conteúdo do cartão de localização: campo de coordenada, importação de foto ou arquivo,
 * verificação das camadas no ponto e o resultado da detecção locacional.
 */
@Composable
internal fun ColumnScope.TelaLocacionalConteudo(
    coordenada: MutableState<String>,
    lida: Coordenadas.Leitura?,
    antesFoto: (() -> Unit) -> Unit,
    escolherArquivoGeo: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vm: SimulacaoViewModel,
    escolherPacote: ManagedActivityResultLauncher<Array<String>, Uri?>,
    erroImportacaoGeo: MutableState<String?>,
    pacoteInstalado: State<Boolean>,
    deteccao: State<DeteccaoLocacional.Incidencia?>,
) {
    // Every keystroke is stored in coordenada as typed. No parsing happens here; the reading shown
    // below comes only from the lida parameter.
    OutlinedTextField(
        value = coordenada.value,
        onValueChange = { novo -> coordenada.value = novo },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = {
            Text(
                "Coordenada",
                fontSize = 12.5.sp,
                color = Cores.textoFraco,
            )
        },
    )
    Spacer(Modifier.height(8.dp))
    // The three cases are checked in order. Empty or whitespace-only text shows sample formats
    // whatever lida holds. Non-blank text with a null lida shows the warning. Otherwise the
    // reading is shown.
    if (coordenada.value.isBlank()) {
        Mono(
            "aceita  -19.9167, -43.9345   ·   19°55'00\"S 43°56'04\"W   ·   " +
                "23S 611520E 7797383N",
            color = Cores.textoFraco,
            sp = 10,
        )
    } else if (lida == null) {
        // A caixa tem conteúdo, mas o reconhecedor recusou; sem este aviso a tela
        // ficaria muda e o usuário não saberia que a coordenada não foi lida.
        Text(
            "Não reconheci esse formato. Confira se os dois valores estão presentes e " +
                "se o separador é vírgula ou espaço.",
            fontSize = 13.sp,
            color = Cores.atencao,
            lineHeight = 18.sp,
        )
    } else {
        // The coordinates are printed with six decimals in the device's default locale, so
        // -19.9167 appears as -19.916700 where the decimal mark is a dot.
        Mono(
            "lido como ${lida.formato}: ${"%.6f".format(lida.lat)}, ${"%.6f".format(lida.lon)}",
            color = Cores.texto,
            sp = 11,
        )
        Spacer(Modifier.height(2.dp))
        // Mesmo ponto projetado em UTM, apenas para exibição.
        Mono(
            Utm.projetar(lida.lat, lida.lon).formatado(),
            color = Cores.textoFraco,
            sp = 10,
        )
        // The spacer is added only together with the optional warning, so no empty gap is left
        // when aviso is null.
        lida.aviso?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, fontSize = 12.5.sp, color = Cores.atencao, lineHeight = 17.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
    Botao("Importar de foto ou arquivo (KML, GPX, GeoJSON)") {
        antesFoto { escolherArquivoGeo.launch(arrayOf("*/*")) }
    }
    erroImportacaoGeo.value?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, fontSize = 13.sp, color = Cores.atencao, lineHeight = 18.sp)
    }
    Spacer(Modifier.height(10.dp))
    Botao("Verificar camadas neste ponto") {
        val l = lida
        // Without a parsed reading, the view model only receives a warning and no detection
        // starts. Otherwise the reading's latitude and longitude are passed on.
        if (l == null) {
            vm.avisar(
                "Informe uma coordenada válida antes de verificar as camadas.",
            )
        } else {
            vm.detectarPorCoordenada(l.lat, l.lon)
        }
    }

    Spacer(Modifier.height(6.dp))
    // Only the label depends on pacoteInstalado; both variants open the same package picker below.
    val caminho =
        if (pacoteInstalado.value) {
            "Camadas: pacote instalado · trocar ›"
        } else {
            "Camadas: base do app (MG inteiro) · instalar pacote oficial ›"
        }
    Text(
        caminho,
        fontSize = 13.sp,
        color = Cores.acento,
        modifier = Modifier
            .clickable {
                escolherPacote.launch(arrayOf("*/*"))
            }
            .padding(vertical = 6.dp),
    )

    // When deteccao is null the whole result section is omitted. Each list below adds its block
    // only when it is non-empty.
    deteccao.value?.let { inc ->
        Spacer(Modifier.height(8.dp))
        Mono("pacote ${inc.versaoPacote}")
        // Missing layers are joined with a comma and a space, so two names A and B read "camadas
        // ausentes no pacote: A, B".
        if (inc.camadasNaoInstaladas.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Mono(
                "camadas ausentes no pacote: ${
                    inc.camadasNaoInstaladas.joinToString(
                        ", ",
                    )
                }",
                Cores.atencao,
                10,
            )
        }
        // This block uses Cores.alerta, while missing layers and items to check by hand use
        // Cores.atencao.
        if (inc.camadasComFalha.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            // Camada com falha não é tratada como ausência de incidência: o usuário precisa
            // ver aqui que essas camadas ficaram sem leitura.
            Text(
                "SEM LEITURA: ${
                    inc.camadasComFalha.joinToString(", ")
                }. Isto NÃO quer dizer que não incide — quer dizer que a camada não " +
                    "pôde ser consultada. Reinstale o pacote.",
                fontSize = 12.5.sp,
                color = Cores.alerta,
                lineHeight = 17.sp,
            )
        }
        // Each item contributes its texto, and items are separated by a semicolon, so two items X
        // and Y end the message as "X; Y".
        if (inc.aConferir.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                "A CONFERIR à mão (o ponto cai numa UC, mas o pacote não diz a " +
                    "categoria dela): ${
                        inc.aConferir.joinToString("; ") { it.texto }
                    }",
                fontSize = 12.5.sp,
                color = Cores.atencao,
                lineHeight = 17.sp,
            )
        }
    }
}
