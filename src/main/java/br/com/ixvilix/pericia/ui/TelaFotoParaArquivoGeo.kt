/*
 * Shows a screen that turns a photo already on the device into a one-point GPX or KML file, using
 * the GPS coordinate stored in the photo's EXIF data. The user picks an image through the system
 * document picker. ExifCoordenada.avaliar either gives a coordinate, which is kept in foto, or a
 * reason, which is kept in erroFoto. When a coordinate is present, a card and a point-name field
 * appear, and each export button writes a file into the app's cache directory with Exportador and
 * then passes it to Exportador.compartilhar. The picker callback and the export buttons share the
 * same state, so a new pick can replace or clear what the buttons act on.
 */
package br.com.ixvilix.pericia.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.captura.ExifCoordenada
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File
import java.util.Locale

/**
 * Fotos já tiradas (por este app ou por qualquer outra câmera) que têm coordenada gravada no
 * EXIF → gera um GPX/KML com o ponto ([ExifCoordenada] + [Exportador.gpxFotoComExif] /
 * [Exportador.kmlFotoComExif]). Não depende do GPS ao vivo.
 */
@Composable
fun TelaFotoParaArquivoGeo(voltar: () -> Unit) {
    val contexto = LocalContext.current

    // Because foto and nomeArquivoOriginal use remember, they are lost when the activity is
    // recreated, such as on rotation. nomePonto uses rememberSaveable, so it survives.
    var foto by remember { mutableStateOf<ExifCoordenada.Resultado?>(null) }
    // Holds the name suggested on the last pick, so the callback can tell an untouched suggestion
    // from a name the user typed.
    var nomeArquivoOriginal by remember { mutableStateOf("") }
    var nomePonto by rememberSaveable { mutableStateOf("") }
    // The picker's "no coordinate" reason and export failures both go here. Only a new,
    // non-cancelled pick sets it back to null.
    var erroFoto by remember { mutableStateOf<String?>(null) }

    // A null uri means the picker was dismissed, and the early return leaves the previous photo,
    // name and error as they were.
    val escolher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        erroFoto = null
        val leitura = ExifCoordenada.avaliar(contexto, uri)
        // Any reading that is not Ok sets foto to null, so the coordinate card from an earlier
        // photo disappears.
        foto = (leitura as? ExifCoordenada.Leitura.Ok)?.resultado
        // The return skips the name suggestion, so a failed pick never changes the point-name
        // field.
        if (leitura is ExifCoordenada.Leitura.Sem) {
            erroFoto = leitura.motivo
            return@rememberLauncherForActivityResult
        }
        // Sugere um nome a partir do arquivo de origem, só enquanto o usuário ainda não digitou.
        val sugestaoAnterior = nomeArquivoOriginal
        nomeArquivoOriginal = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "foto"
        // The suggestion is the last '/' segment without its extension, e.g.
        // "DCIM/Camera/IMG_0412.jpg" gives "IMG_0412". It fills a blank field or replaces the
        // previous suggestion, so a name the user typed is kept across picks.
        if (nomePonto.isBlank() || nomePonto == sugestaoAnterior) nomePonto = nomeArquivoOriginal
    }

    // The picker is launched only inside the block passed to this helper, at the button below.
    val antesDeEscolher = rememberAntesDeEscolherFoto()

    Column(
        modifier = Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Foto para arquivo geo", voltar)
        // weight(1f) gives the scrolling area all the height left under the header.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(
                "Escolhe uma foto já tirada (por este app ou qualquer câmera) que tenha coordenada GPS gravada, " +
                    "e gera um GPX ou KML com aquele ponto — pronto pra abrir em outro sistema, GPS de mão ou compartilhar.",
                color = Cores.textoFraco, fontSize = Tipos.corpoPequeno, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))
            BotaoLargo("Escolher foto", primario = true) { antesDeEscolher { escolher.launch(arrayOf("image/*")) } }

            erroFoto?.let { mensagem ->
                Spacer(Modifier.height(10.dp))
                Text(mensagem, color = Cores.alertaClaro, fontSize = Tipos.explicativo, lineHeight = 16.sp)
                // Se o motivo é o Android bloqueando o acesso à localização da foto, oferece ir
                // direto pras permissões do app pra destravar, em vez de obrigar o usuário a
                // adivinhar onde fica essa opção no aparelho.
                if (mensagem == "O Android escondeu a localização desta foto. Permita o acesso à localização das fotos quando o app pedir (ou em Configurações › Apps › Chão Geo MG › Permissões), ou escolha a foto navegando pelo armazenamento do aparelho (menu ☰ › nome do aparelho › DCIM › Camera), e não pelas Recentes nem pelo Google Fotos.") {
                    Spacer(Modifier.height(8.dp))
                    BotaoLargo("Abrir as permissões do app") {
                        abrirPermissoesDoApp(contexto)
                    }
                }
            }

            // The coordinate card, name field and export buttons render only while a successful
            // reading is held.
            foto?.let { f ->
                Spacer(Modifier.height(16.dp))
                CartaoPainel {
                    Text("COORDENADA LIDA DO EXIF", color = Cores.textoFraco, fontSize = 11.5.sp, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    // Locale.US forces a dot as the decimal separator whatever the device language
                    // is, so the output reads like -19.123456, -43.987654.
                    Mono(String.format(Locale.US, "%.6f, %.6f", f.lat, f.lon), color = Cores.texto, tamanho = 13)
                    f.altitudeM?.let {
                        Spacer(Modifier.height(2.dp))
                        // Shown only when the EXIF data had an altitude. It is rounded to one
                        // decimal, so 812.46 displays as "812.5 m".
                        Mono("Altitude: %.1f m".format(Locale.US, it), tamanho = 11, color = Cores.textoFraco)
                    }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = nomePonto,
                    onValueChange = { nomePonto = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nome do ponto (vai pro GPX/KML)") },
                )
                Spacer(Modifier.height(14.dp))
                // Builds a file name from the point name. It replaces / \ : * ? " < > | and
                // control characters with "_", then cuts the result to 80 characters. For example,
                // "Poste 3/A" becomes "Poste 3_A.gpx". The unmodified nomePonto is still the name
                // written into the file and used for sharing.
                val nomeArquivo = nomePonto.ifBlank { "ponto" }.replace(Regex("[/\\\\:*?\"<>|\\p{Cntrl}]"), "_").take(80)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1f)) {
                        // Enabled only with a non-blank name, so a blank name never reaches the
                        // exporter.
                        BotaoLargo("Gerar GPX", enabled = nomePonto.isNotBlank()) {
                            // Any failure while writing or sharing is caught and shown in the
                            // error area above the card, instead of crashing the screen.
                            try {
                                // Exporting the same name again replaces the earlier file in the
                                // cache directory.
                                val arquivo = File(contexto.cacheDir, "$nomeArquivo.gpx")
                                Exportador.gpxFotoComExif(nomePonto, f.lat, f.lon, f.altitudeM, arquivo)
                                Exportador.compartilhar(contexto, listOf(arquivo), nomePonto)
                            } catch (t: Throwable) { erroFoto = "Falha ao gerar o GPX: ${t.message}" }
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        BotaoLargo("Gerar KML", enabled = nomePonto.isNotBlank()) {
                            try {
                                // Uses the same sanitised base name as the GPX, with only the
                                // extension changed.
                                val arquivo = File(contexto.cacheDir, "$nomeArquivo.kml")
                                Exportador.kmlFotoComExif(nomePonto, f.lat, f.lon, f.altitudeM, arquivo)
                                Exportador.compartilhar(contexto, listOf(arquivo), nomePonto)
                            } catch (t: Throwable) { erroFoto = "Falha ao gerar o KML: ${t.message}" }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // Explains where the coordinate comes from and why photos passed through other apps
            // may have none.
            Ajuda(
                "De onde vem a coordenada",
                "É a marca de GPS que a câmera do aparelho grava na própria foto (tag EXIF GPSLatitude/GPSLongitude) — " +
                    "a mesma informação que a Câmera de perícia queima na legenda visível. Se a foto veio de outro app " +
                    "ou foi recomprimida (alguns apps de mensagem fazem isso), essa marca pode não existir mais.",
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
