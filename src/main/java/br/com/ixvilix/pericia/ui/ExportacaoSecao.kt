/*
 * Switches between a single "Exportar" button and a list of export choices, based on a Boolean
 * state that the caller owns. Each choice passes the session to the view model, either with a
 * format tag to exportar or through the originals-sharing or evidence-package methods. The package
 * button also watches the view model's gerandoPacote flow so it can disable itself while that work
 * runs. The help text below shows in both states.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.dados.Sessao

/** O bloco de exportação: a ação grande "Exportar" abre a escolha do formato, e logo abaixo
 *  fica uma ajuda que explica cada exportação. */
@Composable
internal fun ColumnScope.ExportacaoSecao(
    escolhendoFormatoEstado: MutableState<Boolean>,
    vm: CapturaViewModel,
    sessao: Sessao,
) {
    var escolhendoFormato by escolhendoFormatoEstado
    // When the flag is false, only the primary button shows; setting it to true swaps in the list
    // on the next recomposition.
    if (!escolhendoFormato) {
        BotaoLargo(
            texto = "Exportar",
            primario = true,
            onClick = { escolhendoFormato = true },
        )
    } else {
        // O PDF é o anexo do processo; o DOCX é o mesmo relatório, editável.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Going back only clears the flag, so nothing already started is cancelled.
            AcaoTexto("‹ voltar", onClick = { escolhendoFormato = false })
            Spacer(Modifier.height(2.dp))
            // The view model receives only the lowercase tag string, such as "pdf", and never the
            // button label.
            BotaoLargo("Relatório técnico-fotográfico (PDF)", primario = true,
                onClick = { vm.exportar(sessao, "pdf") })
            BotaoLargo("Relatório editável (DOCX — Word / LibreOffice)",
                onClick = { vm.exportar(sessao, "docx") })
            BotaoLargo("Metadados (CSV)", onClick = { vm.exportar(sessao, "csv") })
            BotaoLargo("Pontos (KML — Google Earth / QGIS)", onClick = { vm.exportar(sessao, "kml") })
            BotaoLargo("Vistoria em GeoPackage (fotos e trajeto — QGIS)",
                onClick = { vm.exportar(sessao, "gpkg") })
            BotaoLargo("Vistoria em Shapefile (.zip — SLA, ArcGIS, QGIS)",
                onClick = { vm.exportar(sessao, "shp") })
            // Originals use their own method rather than exportar, so no format tag applies.
            BotaoLargo("Arquivos originais", onClick = { vm.compartilharOriginais(sessao) })
            // While this is true, the button is disabled and relabelled, so repeated taps can't
            // start another package until the flow returns to false.
            val gerandoPacote by vm.gerandoPacote.collectAsState()
            BotaoLargo(
                texto = if (gerandoPacote) "Gerando o pacote…" else "Pacote de prova (.zip)",
                enabled = !gerandoPacote,
                onClick = { vm.exportarPacoteProva(sessao) },
            )
        }
    }
    // These sit outside the if/else, so the spacing and the help appear whether or not a format is
    // being chosen.
    Spacer(Modifier.height(10.dp))
    Ajuda(
        "O que cada exportação serve para",
        "PDF é o relatório técnico-fotográfico: capa, checklist da vistoria, fotos e a memória de integridade paginada — é o que se anexa ao processo. DOCX é o mesmo relatório para editar no Word; a prova continua sendo o PDF e os originais. CSV traz os metadados de cada registro para planilha. KMZ abre no Google Earth e no QGIS, para mostrar os pontos sobre imagem de satélite. “Arquivos originais” envia as fotos sem legenda, que são as que conferem com o hash. O pacote de prova junta tudo num .zip, com a lista SHA-256 para conferir sem o app.",
    )
}
