/*
 * Wraps the location form in a card: every argument goes unchanged and in the same order to
 * TelaLocacionalConteudo, so the caller owns all the state holders and launchers.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.ixvilix.pericia.enquadramento.geo.DeteccaoLocacional
import br.com.ixvilix.pericia.geo.Coordenadas

/**
 * Corpo do bloco recolhível de localização: envolve [TelaLocacionalConteudo] num [Cartao].
 */
@Composable
fun ColumnScope.TelaLocacionalCartao(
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
    // Only the card frame is added here. The content call is positional, so any new content
    // parameter must also be added to this signature and forwarded in the same place.
    Cartao {
        TelaLocacionalConteudo(
            coordenada, lida, antesFoto, escolherArquivoGeo, vm,
            escolherPacote, erroImportacaoGeo, pacoteInstalado, deteccao,
        )
    }
}
