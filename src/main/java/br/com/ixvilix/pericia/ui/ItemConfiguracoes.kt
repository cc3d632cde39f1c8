/*
 * Builds the whole settings screen as a single lazy-list item, a fixed sequence of collapsible
 * sections that each delegate their body to a section composable. The view model goes to most
 * sections, while the state holders and the two navigation flags pass through untouched to the
 * sections that use them.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.geo.CamadaInfo

/**
 * Takes State holders rather than plain values, so the reads happen inside the sections and a
 * change recomposes only them.
 */
@Composable
internal fun LazyItemScope.ItemConfiguracoes(
    vm: CapturaViewModel,
    solForte: androidx.compose.runtime.State<Boolean>,
    economia: androidx.compose.runtime.State<Boolean>,
    irParaCamadas: MutableState<Boolean>,
    camadas: androidx.compose.runtime.State<List<CamadaInfo>>,
    versao: androidx.compose.runtime.State<String?>,
    irParaCamera: MutableState<Boolean>
) {
    run {
        // Sections render in this fixed order.
        SecaoAcordeao("TELA E BATERIA") { TelaEBateriaConteudo(vm, solForte, economia) }
        SecaoAcordeao("COORDENADAS") { CoordenadasConteudo(vm) }
        // The alert, update and about sections take no arguments.
        SecaoAcordeao("ALERTA LOCACIONAL") { conteudoAlertaLocacional() }
        // This section is an object built from the holders and rendered through its Conteudo
        // member inside with.
        SecaoAcordeao("PACOTE DE CAMADAS") { with(TelaConfiguracoesSecaoGerenciar(irParaCamadas, vm, camadas, versao)) { Conteudo() } }
        SecaoAcordeao("CAMADAS EXTRAS DO IDE-SISEMA") { CamadasExtrasConteudo(vm) }
        SecaoAcordeao("CAMADAS SEM INTERNET") { CamadasSemInternetConteudo(vm) }
        SecaoAcordeao("CÂMERA") { CameraConteudo(irParaCamera) }
        SecaoAcordeao("BACKUP") { BackupConteudo(vm) }
        SecaoAcordeao("ATUALIZAÇÃO") { conteudoAtualizacao() }
        SecaoAcordeao("SOBRE") { conteudoSobre() }
        // Leaves bottom space after the last section.
        Spacer(Modifier.height(24.dp))
    }
}
