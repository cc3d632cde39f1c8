/*
 * Shares a proof-package zip through Exportador, with a subject built from the session title and a
 * message giving the item count and the zip's SHA-256.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application

import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.exportacao.PacoteProva

import java.io.File

internal fun compartilharPacoteProva(
    ctx: Application, zip: File, sessao: Sessao, r: PacoteProva.Resultado, hashZip: String,
) = Exportador.compartilhar(
    ctx, listOf(zip),
    assunto = "${sessao.titulo} — pacote de prova",
    texto = "Pacote de prova: ${r.itens.size} arquivos. SHA-256 do .zip: $hashZip. Dentro, " +
        "SHA256SUMS.txt e LEIAME.txt explicam como conferir.",
)
