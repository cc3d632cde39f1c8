/*
 * Builds a share of an environmental occurrence: a text summary plus one image per existing photo,
 * captioned and watermarked with the view model's current caption settings. The photos are
 * processed one by one, and the resulting files and summary are handed to the private extension,
 * which calls the exporter with the application context. Any failure outside per-photo captioning
 * becomes a message in _mensagem.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.captura.AtributoLegenda
import br.com.ixvilix.pericia.captura.Legenda
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.OcorrenciaAmbiental
import br.com.ixvilix.pericia.exportacao.Exportador
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compartilha as fotos com legenda e o texto do resumo. */
private fun CapturaViewModel.compartilharOcorrenciaComLegenda(fotosComLegenda: List<File>, resumo: String) =
    Exportador.compartilhar(
        getApplication<Application>(),
        fotosComLegenda,
        "Ocorrência ambiental registrada",
        resumo,
    )

/**
 * Compartilha uma ocorrência ambiental: um resumo da ocorrência mais as fotos da ocorrência
 * com legenda + marca d'água aplicadas. Se a legenda falhar numa foto, segue a foto original.
 */
internal suspend fun compartilharOcorrencia(ambiental: OcorrenciaAmbiental, model: CapturaViewModel) {
    // Catches failures in the summary, the watermark lookup or the share, while per-photo caption
    // failures are handled inside.
    runCatching {
        val resumo = Exportador.resumoOcorrencia(ambiental)
        // The watermark is passed only when its file exists; otherwise it is null.
        val marca = model.arquivoMarcaDagua().takeIf { it.exists() }
        val arquivos = ambiental.fotos.mapNotNull { vinculo ->
            val orig = File(vinculo.arquivo)
            // Photos whose file is missing are dropped, so the list can be shorter than
            // ambiental.fotos.
            if (!orig.exists()) return@mapNotNull null
            runCatching {
                // The output sits beside the original, e.g. "a.png" becomes "a_legenda.jpg".
                val out = File(orig.parentFile, orig.nameWithoutExtension + "_legenda.jpg")
                // Precision falls back to 999f when the occurrence has none.
                val foto = Foto(
                    0L,
                    0L,
                    vinculo.arquivo,
                    null,
                    vinculo.sha256,
                    ambiental.lat,
                    ambiental.lon,
                    ambiental.precisaoM ?: 999f,
                    null,
                    null,
                    null,
                    ambiental.instante,
                    observacao = ambiental.descricao,
                )
                // DATA is always removed from the caption attributes, whatever the user set.
                Legenda.gerar(orig, out, foto, "OCORRÊNCIA AMBIENTAL", marca,
                    model._posicaoMarcaDagua.value, model._opacidadeMarcaDagua.value, model._formatoCoordenada.value,
                    model._opacidadeFaixaLegenda.value, model._atributosLegenda.value - AtributoLegenda.DATA,
                    escalaTexto = model._escalaLegenda.value,
                    estiloMarca = model._estiloMarcaDagua.value,
                    estiloLegenda = model._estiloLegenda.value)
            }.getOrElse { orig }
        }
        // Only the share runs on the main dispatcher; the captioning above runs on the caller's
        // context.
        withContext(Dispatchers.Main) {
            model.compartilharOcorrenciaComLegenda(arquivos, resumo)
        }
    }.onFailure { model._mensagem.value = "Falha ao compartilhar: ${it.message}" }
}
