/*
 * Renders an activity checklist as a multi-page A4 PDF and then shares it. gerar lays out text
 * from top to bottom with one cursor y, shared by its local helpers. escrever wraps each text
 * through quebrar and calls novaPagina whenever the next line would cross the bottom limit. bloco
 * writes a heading plus items and ticks those whose key is in feitos. The last page must be
 * finished before writeTo, and compartilhar then exposes the written file through FileProvider.
 */
package br.com.ixvilix.pericia.enquadramento.laudo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import br.com.ixvilix.pericia.enquadramento.norma.Bloco
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.ItemChecklist
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Gera e compartilha o PDF próprio da ferramenta do checklist. */
object ChecklistPdf {

    /**
     * Sizes are in PDF points. Only the first page is built from the A4 info here; every later
     * page gets its own number from novaPagina.
     */
    fun gerar(c: ChecklistAtividade, descricao: String?, feitos: Set<String>, destino: File): File {
        val A4 = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val doc = PdfDocument()
        var numero = 1
        var pagina = doc.startPage(A4)
        var canvas = pagina.canvas
        var y = 44f
        // A 44-point margin on every side leaves 595 − 88 = 507 points of text width, and the
        // bottom limit sits at 842 − 44 = 798.
        val ml = 44f; val largura = 595f - 2 * ml; val limite = 842f - 44f

        val titulo = tinta(16f, true)
        val secao = tinta(11.5f, true, Color.rgb(0x1B, 0x7F, 0x3B))
        val corpo = tinta(10f)
        val cinza = tinta(8.8f, cor = Color.DKGRAY)

        // It reassigns pagina and canvas so that later drawing goes to the new page, then resets y
        // to the top margin.
        fun novaPagina() { doc.finishPage(pagina); pagina = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, ++numero).create()); canvas = pagina.canvas; y = 44f }
        fun escrever(texto: String, p: Paint, recuo: Float = 0f, depois: Float = 4f) {
            val alt = p.textSize * 1.35f
            // Line height is 1.35 × text size, so body text at 10 gives 13.5. The check happens
            // before y advances because drawText uses y as the baseline.
            for (ln in quebrar(texto, p, largura - recuo)) { if (y + alt > limite) novaPagina(); y += alt; canvas.drawText(ln, ml + recuo, y, p) }
            y += depois
        }
        fun bloco(nome: String, b: Bloco?, itens: List<ItemChecklist>, rotuloDetalhe: String?) {
            if (itens.isEmpty()) return; y += 6f; escrever(nome.uppercase(Locale.ROOT), secao)
            for (it in itens) {
                // A null bloco gives a plain bullet. Otherwise the item is ticked when the key
                // from ChecklistAtividade.chave is among feitos.
                val marca = if (b == null) "•" else if (ChecklistAtividade.chave(b, it) in feitos) "[x]" else "[  ]"
                escrever("$marca ${it.texto}" + (it.cobranca?.let { " (cobrado ${it.rotulo})" } ?: ""), corpo, depois = 1f)
                it.detalhe?.let { escrever((rotuloDetalhe?.let { r -> "$r: " } ?: "") + it, cinza, recuo = 14f, depois = 3f) }
            }
        }

        escrever("Checklist DN 217 — ${c.codigo}", titulo)
        descricao?.let { escrever(it, corpo) }
        escrever("Gerado em ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date())} pelo Chão Geo MG.", cinza, depois = 10f)
        escrever(c.texto, corpo, depois = 10f)
        bloco("Antes de protocolar", Bloco.ANTES, c.antesDeProtocolar, "Por quê")
        bloco("Documentos", Bloco.DOCUMENTOS, c.documentos, null)
        bloco("Por que os pedidos são negados", null, c.motivosNegativa, "Como evitar")
        bloco("Condicionantes típicas", Bloco.CONDICIONANTES, c.condicionantes, "Prazo típico")
        if (c.automonitoramento.isNotEmpty()) {
            y += 6f; escrever("AUTOMONITORAMENTO", secao)
            for (m in c.automonitoramento) {
                escrever("• ${m.matriz}" + (m.frequencia?.let { " — $it" } ?: ""), corpo, depois = 1f)
                if (m.parametros.isNotEmpty()) escrever(m.parametros.joinToString(", "), cinza, recuo = 14f, depois = 3f)
            }
        }
        bloco("Atos autorizativos", null, c.atosAutorizativos, null)
        if (c.atencao.isNotEmpty()) { y += 6f; escrever("ATENÇÃO NO ENQUADRAMENTO", secao); for (a in c.atencao) escrever("• $a", corpo, depois = 2f) }
        y += 10f; escrever(c.limite, cinza)
        doc.finishPage(pagina)
        // close runs even if writing fails, and the exception still propagates to the caller.
        try { FileOutputStream(destino).use { doc.writeTo(it) } } finally { doc.close() }
        return destino
    }

    internal fun tinta(tam: Float, negrito: Boolean = false, cor: Int = Color.BLACK) = Paint().apply { color = cor; textSize = tam; isAntiAlias = true; typeface = Typeface.create(Typeface.SANS_SERIF, if (negrito) Typeface.BOLD else Typeface.NORMAL) }

    internal fun quebrar(texto: String, p: Paint, largura: Float): List<String> {
        val linhas = mutableListOf<String>()
        for (par in texto.split("\n")) {
            var atual = ""
            // A word wider than the width is still placed when the line is empty, so it stands
            // alone on an overflowing line instead of looping. An empty paragraph yields an empty
            // line.
            for (palavra in par.split(" ")) { val teste = if (atual.isEmpty()) palavra else "$atual $palavra"; if (p.measureText(teste) <= largura || atual.isEmpty()) atual = teste else { linhas.add(atual); atual = palavra } }
            linhas.add(atual)
        }
        return linhas
    }

    fun compartilhar(context: Context, arquivo: File) {
        // The authority must match a FileProvider declared as packageName + ".fileprovider",
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", arquivo)
        val send = Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_SUBJECT, "Checklist da atividade (DN 217)"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // NEW_TASK lets a non-Activity context start the chooser. Any failure to start it is
        // swallowed silently.
        runCatching { context.startActivity(Intent.createChooser(send, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
