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
 * Takes State holders rather than plain values, so the reads happen inside invoke and a change
 * recomposes this item without a new instance.
 */
internal class ItemConfiguracoes(
    private val vm: CapturaViewModel,
    private val solForte: androidx.compose.runtime.State<Boolean>,
    private val economia: androidx.compose.runtime.State<Boolean>,
    private val irParaCamadas: MutableState<Boolean>,
    private val camadas: androidx.compose.runtime.State<List<CamadaInfo>>,
    private val versao: androidx.compose.runtime.State<String>,
    private val irParaCamera: MutableState<Boolean>
) : @Composable
LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Sections render in this fixed order. The content objects passed here are built again on
        // every recomposition of this item.
        SecaoAcordeao("TELA E BATERIA", conteudo = TelaEBateriaConteudo(vm, solForte, economia))
        SecaoAcordeao("COORDENADAS", conteudo = CoordenadasConteudo(vm))
        SecaoAcordeao("ALERTA LOCACIONAL", conteudo = conteudoAlertaLocacional)
        SecaoAcordeao("PACOTE DE CAMADAS", conteudo = PacoteCamadasConteudo(irParaCamadas, vm, camadas, versao))
        SecaoAcordeao("CAMADAS EXTRAS DO IDE-SISEMA", conteudo = CamadasExtrasConteudo(vm))
        SecaoAcordeao("CAMADAS SEM INTERNET", conteudo = CamadasSemInternetConteudo(vm))
        SecaoAcordeao("CÂMERA", conteudo = CameraConteudo(irParaCamera))
        SecaoAcordeao("BACKUP", conteudo = BackupConteudo(vm))
        SecaoAcordeao("ATUALIZAÇÃO", conteudo = conteudoAtualizacao)
        SecaoAcordeao("SOBRE", conteudo = conteudoSobre)
        // Leaves room below the last section.
        Spacer(Modifier.height(24.dp))
    }
}
