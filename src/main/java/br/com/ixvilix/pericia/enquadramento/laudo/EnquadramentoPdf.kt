/*
 * Builds the A4 PDF reports for an enquadramento result and for a dispensa, and offers a PDF
 * through a share chooser. `gerar` and `gerarDispensa` pass `escrever` a block that calls a line
 * callback with some text and one of the `Paints`. `escrever` wraps each text to the page width
 * with `ChecklistPdf.quebrar` and starts a new page when the next line would pass the bottom
 * margin. It then writes the document to the destination file. Lines appear on paper in the order
 * the block calls the callback.
 */
package br.com.ixvilix.pericia.enquadramento.laudo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.AtividadeDoConjunto
import br.com.ixvilix.pericia.enquadramento.norma.Conjunto
import br.com.ixvilix.pericia.enquadramento.norma.Dispensa
import br.com.ixvilix.pericia.enquadramento.norma.Enquadramento
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** O PDF do resultado da simulação e o da dispensa, em A4, como o do checklist. */
object EnquadramentoPdf {

    /** Escreve as linhas em páginas A4 com margens de 44 pt. */
    private fun escrever(destino: File, conteudo: ((String, Paint) -> Unit, Paints) -> Unit): File {
        val doc = PdfDocument()
        var numero = 1
        // 595×842 points is A4 at 72 points per inch; page numbers start at 1 and increase with
        // each new page.
        var pagina = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, numero).create())
        // `y` is the baseline of the last line drawn, reset to the 44-point top margin on each
        // page.
        var y = 44f
        // That gives a text width of 595 − 88 = 507 points, with a bottom limit at 798.
        val ml = 44f; val largura = 595f - 2 * ml; val limite = 842f - 44f
        conteudo({ texto, p ->
            val alt = p.textSize * 1.35f
            for (ln in ChecklistPdf.quebrar(texto, p, largura)) {
                // For example, with `y` = 790 and `alt` = 13.5, 803.5 exceeds 798, so the page is
                // finished and the line is drawn on the next one at 57.5.
                if (y + alt > limite) {
                    doc.finishPage(pagina); pagina = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, ++numero).create()); y = 44f
                }
                // `y` advances before drawing because `drawText` places text on its baseline.
                y += alt; pagina.canvas.drawText(ln, ml, y, p)
            }
            // The 4-point gap follows each callback call, not each wrapped line.
            y += 4f
        }, Paints())
        doc.finishPage(pagina)
        // The document is closed even when writing fails; the exception still reaches the caller.
        try { FileOutputStream(destino).use { doc.writeTo(it) } } finally { doc.close() }
        return destino
    }

    private class Paints {
        val titulo = ChecklistPdf.tinta(16f, true)
        val secao = ChecklistPdf.tinta(11.5f, true, Color.rgb(0x1B, 0x7F, 0x3B))
        val corpo = ChecklistPdf.tinta(10f)
        val cinza = ChecklistPdf.tinta(8.8f, cor = Color.DKGRAY)
    }

    private fun agora() = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date())

    fun gerar(r: Enquadramento.Resultado, todas: List<AtividadeDoConjunto>, regras: Regras?, valor: String, destino: File): File =
        escrever(destino) { linha, p ->
            val a = r.atividade
            linha("Enquadramento DN 217 — ${a.codigo}", p.titulo)
            linha(a.descricao, p.corpo)
            linha("Simulação gerada em ${agora()} pelo Chão Geo MG. Não substitui a análise do órgão ambiental.", p.cinza)
            linha("RESULTADO", p.secao)
            // Manual activities have no parameter line. `trim` drops the trailing space when the
            // unit is empty.
            if (a.tipo != "manual") linha("${a.parametro}: $valor ${a.unidade}".trim(), p.corpo)
            linha("Porte ${r.porte.extenso} · potencial poluidor ${r.potencial.extenso} (ar ${a.pp.ar}, água ${a.pp.agua}, solo ${a.pp.solo})", p.corpo)
            linha("Classe ${r.classe} (Tabela 2) · fator locacional ${r.fatorLocacional} (Tabela 4)", p.corpo)
            // The Tabela 3 modality appears only when it differs from the final one.
            linha("Modalidade: ${r.modalidade}" + if (r.modalidade != r.modalidadeTabela3) " (Tabela 3: ${r.modalidadeTabela3})" else "", p.corpo)
            linha("Prazo de análise: ${r.prazoAnalise}" + if (r.comEia) " (com EIA-Rima)" else "", p.corpo)
            r.motivos.forEach { linha("• $it", p.corpo) }
            linha("CRITÉRIOS LOCACIONAIS", p.secao)
            if (r.criterios.isEmpty()) linha("Nenhum marcado (peso 0).", p.corpo)
            r.criterios.forEach { linha("• peso ${it.peso} — ${it.texto}", p.corpo) }
            linha("FATORES DE RESTRIÇÃO OU VEDAÇÃO (não mudam a classe)", p.secao)
            if (r.fatores.isEmpty()) linha("Nenhum marcado.", p.corpo)
            r.fatores.forEach { linha("• ${it.nome}: ${it.texto}", p.corpo) }
            // The joint section needs more than one activity and non-null rules; if
            // `Conjunto.enquadrar` returns null, only the per-activity lines are printed.
            if (todas.size > 1 && regras != null) {
                linha("ATIVIDADES DO MESMO PROCESSO", p.secao)
                todas.forEach { linha("• ${it.codigo} — classe ${it.classe}, FL ${it.fatorLocacional}, ${it.modalidade}", p.corpo) }
                Conjunto.enquadrar(todas, regras.tabela3)?.let {
                    linha("Conjunto: classe ${it.classe} (de ${it.determinante.codigo}), fator locacional ${it.fatorLocacional}" +
                        (it.modalidadeTabela3?.let { m -> " → $m pela Tabela 3" } ?: ""), p.corpo)
                }
            }
            // The notice taken from `procedencia["aviso"]` is always printed last, in gray.
            regras?.procedencia?.get("aviso")?.let { linha(it, p.cinza) }
        }

    fun gerarDispensa(a: Atividade, valor: String, d: Dispensa, destino: File): File =
        escrever(destino) { linha, p ->
            linha("Dispensa de licenciamento — ${a.codigo}", p.titulo)
            linha(a.descricao, p.corpo)
            linha("Simulação gerada em ${agora()} pelo Chão Geo MG. Não substitui a análise do órgão ambiental.", p.cinza)
            linha("DECISÃO", p.secao)
            linha("${a.parametro} informado: $valor ${a.unidade}".trim(), p.corpo)
            linha(d.descricao, p.corpo)
            linha("Fundamento: ${d.referencia}", p.corpo)
        }

    fun compartilhar(context: Context, arquivo: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", arquivo)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            putExtra(Intent.EXTRA_SUBJECT, "Enquadramento DN 217"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // `FLAG_ACTIVITY_NEW_TASK` allows a non-Activity context to start the chooser;
        // `runCatching` drops any failure to start it.
        runCatching { context.startActivity(Intent.createChooser(send, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
