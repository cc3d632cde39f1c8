/*
 * Turns a received file into a stored user layer. Files ending in CSV or TXT go through the shared
 * received-files reader, and everything else goes through the layer importer. Both paths end in
 * the same Ok or Falha result. A success is serialised as a FeatureCollection, inserted, and
 * followed by a reload of the layer list. The caller then gets the feature count plus any reader
 * warnings.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.abrir.ArquivosRecebidos
import br.com.ixvilix.pericia.dados.CamadaUsuario
import br.com.ixvilix.pericia.geo.GeoJson
import br.com.ixvilix.pericia.geo.ImportadorCamadas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lê um arquivo de camada do usuário, grava as feições como uma única camada
 * GeoJSON no banco e avisa [aoTerminar] na thread principal.
 */
internal suspend fun CapturaViewModel.importarCamadaUsuario(
    nomeArquivo: String, bytes: ByteArray, nomeCamada: String, corR: Int, corG: Int, corB: Int,
    aoTerminar: (sucesso: Boolean, detalhe: String) -> Unit
) {
    // The extension check ignores case, so "PONTOS.CSV" takes the spreadsheet path. A name with no
    // dot compares the whole name.
    val resultado = if (nomeArquivo.substringAfterLast('.').lowercase() in setOf("csv", "txt")) {
        lerPlanilha(nomeArquivo, bytes)
    } else {
        ImportadorCamadas.ler(nomeArquivo, bytes)
    }
    when (resultado) {
        is ImportadorCamadas.Resultado.Falha -> withContext(Dispatchers.Main) {
            aoTerminar(false, resultado.motivo)
        }
        is ImportadorCamadas.Resultado.Ok -> {
            val geoJson = GeoJson.paraFeatureCollection(resultado.feicoes)
            // The insert's return value is published as the last imported layer. Here descricao
            // keeps the extension, or "?" when the name has no dot.
            _ultimaCamadaImportada.value = banco.inserirCamadaUsuario(
                CamadaUsuario(
                    nome = nomeCamada,
                    corR = corR,
                    corG = corG,
                    corB = corB,
                    geometriaGeoJson = geoJson,
                    descricao = nomeArquivo.substringAfterLast('.', "?"),
                    criadoEm = System.currentTimeMillis(),
                    ativa = true
                )
            )
            recarregarCamadasUsuario()
            // Both failure and success reach aoTerminar on Dispatchers.Main, so the callback may
            // update the UI.
            withContext(Dispatchers.Main) {
                val resumo = buildString {
                    append("\"$nomeCamada\": ${resultado.feicoes.size} feições")
                    // Os avisos do leitor (atributos que faltaram, datum) vêm depois da contagem.
                    resultado.avisos.forEach { append(" · ").append(it) }
                }
                aoTerminar(true, resumo)
            }
        }
    }
}

/** Planilha de coordenadas (CSV), pelo mesmo leitor do "Abrir com". */
private fun lerPlanilha(nome: String, bytes: ByteArray): ImportadorCamadas.Resultado {
    // Only the first layer read is used, and any further layers are ignored.
    val lido = ArquivosRecebidos.ler(listOf(ArquivosRecebidos.Arquivo(nome, bytes)), null)
    val camada = lido.camadas.firstOrNull()
        ?: return ImportadorCamadas.Resultado.Falha(lido.falhas.joinToString(" ").ifBlank { "A planilha não tem coordenadas." })
    return ImportadorCamadas.Resultado.Ok(camada.feicoes, camada.avisos)
}
