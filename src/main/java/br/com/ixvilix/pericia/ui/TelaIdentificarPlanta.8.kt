package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import br.com.ixvilix.pericia.flora.FloraProtegida
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
import java.util.Locale

/**
 * Example: 0.853 prints as "85%".
 */
private fun pct(score: Double): String =
    String.format(Locale("pt", "BR"), "%.0f%%", score * 100)

private fun corScore(score: Double): Color = when {
    score >= 0.7 -> Cores.bomClaro
    score >= 0.4 -> Cores.atencaoClaro
    else -> Cores.alertaClaro
}

private fun abrir(contexto: Context, url: String) {
    // If no app can handle the link, the failure is swallowed and nothing opens.
    runCatching {
        contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

private fun compartilharTexto(contexto: Context, texto: String) {
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        contexto.startActivity(Intent.createChooser(intent, "Compartilhar identificação"))
    }
}

/** Copia o conteúdo de [uri] para um arquivo novo em [pasta]; devolve null se falhar. */
internal fun copiarParaCache(contexto: Context, uri: Uri, pasta: File): File? = runCatching {
    // The random suffix keeps two copies made in the same millisecond from overwriting each
    // other's file.
    val destino = File(pasta, "galeria_${System.currentTimeMillis()}_${(0..9999).random()}.jpg")
    // openInputStream may return null; the !! turns that into an exception, which runCatching
    // converts into a null result like any other read or write failure.
    contexto.contentResolver.openInputStream(uri)!!.use { entrada ->
        destino.outputStream().use { saida -> entrada.copyTo(saida) }
    }
    destino
}.getOrNull()

/** Resumo em texto do resultado, com a situação de cada candidato. */
fun textoResultado(r: PlantNet.Resultado, b: FloraProtegida.Base): String = buildString {
    appendLine("Identificação de planta por foto (Pl@ntNet) — indício, não laudo botânico")
    for (candidato in r.candidatos) {
        val situacao = FloraProtegida.consultar(b, candidato.nome)
        append("• ${candidato.nome}")
        if (candidato.familia.isNotBlank()) append(" (${candidato.familia})")
        append(" — ${pct(candidato.score)}")
        if (candidato.nomesPopulares.isNotEmpty()) {
            append(" — ${candidato.nomesPopulares.joinToString(", ")}")
        }
        appendLine()
        situacao.ameacada?.let { regra ->
            val cat = b.categorias[regra.categoria] ?: regra.categoria
            appendLine("   Ameaçada: $cat (${regra.categoria}) — Portaria MMA 148/2022")
        }
        // Subspecies and varieties are listed only when the species itself has no threat entry, so
        // the two lines never appear together.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            appendLine(
                "   Subespécie/variedade ameaçada na Portaria MMA 148/2022: " +
                    situacao.infraespecificas.joinToString("; ") { "${it.nome} (${it.categoria})" },
            )
        }
        situacao.imune?.let { imune ->
            val rotulo = if (situacao.imunePorGeneroAfim) "Pode ser imune de corte em MG (confirmar)" else "Imune de corte em MG"
            appendLine("   $rotulo: ${imune.lei}")
        }
        if (!situacao.temAlerta) {
            appendLine("   Não consta na Portaria MMA 148/2022 nem nas leis de imunidade de corte de MG")
        }
    }
}
