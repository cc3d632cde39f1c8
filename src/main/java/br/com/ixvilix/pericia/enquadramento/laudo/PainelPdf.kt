/*
 * Builds a multi-page A4 PDF summarising a list of tracked projects and hands it to the system
 * share sheet. gerar opens a PdfDocument, and its two local helpers share the mutable page, canvas
 * and vertical cursor y: escrever word-wraps text through quebrar and starts a new page through
 * novaPagina when the next line would pass the footer limit. For each project it writes the name,
 * the activity, and the renewal, conditions, pending, checklist and Raio-X lines computed by
 * Carteira, each coloured through deNivel. The file is written only after the last page is
 * finished, and compartilhar then shares it through a FileProvider URI.
 */
package br.com.ixvilix.pericia.enquadramento.laudo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import br.com.ixvilix.pericia.enquadramento.norma.Carteira
import br.com.ixvilix.pericia.enquadramento.norma.EmpreendimentoCarteira
import br.com.ixvilix.pericia.enquadramento.norma.Nivel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Painel do consultor em PDF: a carteira inteira (todos os empreendimentos
 * acompanhados) de uma vez, só com a engrenagem do Android, reaproveitando o
 * cálculo da [Carteira].
 */
object PainelPdf {

    /**
     * Page size in PDF points, which at 72 points per inch is A4.
     */
    private const val LARGURA = 595
    private const val ALTURA = 842
    private const val MARGEM = 44f

    @Throws(IOException::class)
    fun gerar(empreendimentos: List<EmpreendimentoCarteira>, hoje: Long, destino: File): File {
        val doc = PdfDocument()
        var numero = 1
        // Page numbers start at 1 and novaPagina increments them.
        var pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
        var canvas = pagina.canvas
        var y = MARGEM

        val titulo = tinta(16f, negrito = true)
        val nome = tinta(12.5f, negrito = true, cor = Color.rgb(0x1B, 0x7F, 0x3B))
        val corpo = tinta(10f)
        val cinza = tinta(8.8f, cor = Color.DKGRAY)
        val alerta = tinta(10f, cor = Color.rgb(0xB0, 0x20, 0x20))
        val atencao = tinta(10f, cor = Color.rgb(0x96, 0x64, 0x00))

        // Usable width is 595 - 2 * 44 = 507 points.
        val larguraUtil = LARGURA - 2 * MARGEM
        // A line whose baseline would pass 798 goes to the next page, leaving 842 - 798 = 44
        // points below, the same as the top margin.
        val rodapeLimite = 798f

        // The current page is finished before the next is started, since PdfDocument allows one
        // open page at a time. The canvas is replaced because the old one belongs to the finished
        // page.
        fun novaPagina() {
            doc.finishPage(pagina)
            numero++
            pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
            canvas = pagina.canvas
            y = MARGEM
        }

        // y is a baseline, so it is advanced by the line height before drawing. For 10-point body
        // text the line height is 13.5 points.
        fun escrever(texto: String, p: Paint, recuo: Float = 0f, depois: Float = 4f) {
            val entrelinha = p.textSize * 1.35f
            for (linha in quebrar(texto, p, larguraUtil - recuo)) {
                // On a new page the first baseline lands at 44 + 13.5 = 57.5 for body text.
                if (y + entrelinha > rodapeLimite) novaPagina()
                y += entrelinha
                canvas.drawText(linha, MARGEM + recuo, y, p)
            }
            y += depois
        }

        // Cabeçalho.
        escrever("Painel do consultor — carteira de licenças", titulo)
        // hoje is read as epoch milliseconds and shown in the device's default time zone.
        val dataFormatada = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(hoje))
        escrever("Gerado em $dataFormatada pelo Chão Geo MG. " +
            (if (empreendimentos.size == 1) "1 empreendimento acompanhado."
            else "${empreendimentos.size} empreendimentos acompanhados."),
            cinza, depois = 12f)

        // An empty list yields only the header and the footer.
        for (e in empreendimentos) {
            y += 4f
            escrever(e.nome, nome, depois = 2f)
            // The description is appended only when a code exists; without a code the fallback
            // text is written instead.
            val atividade = e.codigo?.let { c -> "DN 217: $c" + (e.descricaoAtividade?.let { " — $it" } ?: "") }
                ?: "Sem atividade definida"
            escrever(atividade, corpo, depois = 3f)

            // Renovação e condicionantes, com a cor do nível de cada uma.
            val r = Carteira.renovacao(e, hoje)
            escrever(r.texto, deNivel(alerta, atencao, cinza, corpo, r.nivel), depois = 2f)

            val c = Carteira.condicionantes(e, hoje)
            escrever(c.texto, deNivel(alerta, atencao, cinza, corpo, c.nivel), depois = 2f)

            for (p in Carteira.pendentesOrdenadas(e, hoje)) {
                val cor = if (p.nivel == Nivel.ALERTA) alerta else cinza
                escrever("• ${p.texto}", cor, recuo = 14f, depois = 1f)
            }

            // A null result from checklist or raioX skips that line.
            Carteira.checklist(e)?.let { escrever(it, corpo, depois = 2f) }

            Carteira.raioX(e.raioX)?.let { rx ->
                escrever(rx.texto, deNivel(alerta, atencao, cinza, corpo, rx.nivel), depois = 2f)
            }

            y += 6f
        }

        // Rodapé com a base legal e a ressalva.
        y += 8f
        escrever(
            "A data-limite da renovação usa a antecedência da norma carregada no app " +
                "(Decreto 47.383/2018, art. 37); confira sempre o certificado da licença. " +
                "O checklist e o Raio-X mostram o padrão de pareceres públicos, não decidem o " +
                "caso, e não substituem nem vinculam a análise do órgão ambiental.",
            cinza
        )

        // The last page must be finished before writeTo. The finally block closes the document
        // even when writing throws, and the IOException still reaches the caller.
        doc.finishPage(pagina)
        try {
            FileOutputStream(destino).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return destino
    }

    private fun tinta(tam: Float, negrito: Boolean = false, cor: Int = Color.BLACK): Paint =
        Paint().apply {
            color = cor
            textSize = tam
            isAntiAlias = true
            typeface = Typeface.create(Typeface.SANS_SERIF,
                if (negrito) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * Greedy wrap: each newline starts a paragraph, and words split on single spaces are added
     * while the measured width fits. A word wider than the line still goes on a line of its own,
     * unbroken. An empty paragraph gives an empty line, so "a\n\nb" yields three lines.
     */
    private fun quebrar(texto: String, p: Paint, largura: Float): List<String> {
        val linhas = mutableListOf<String>()
        for (paragrafo in texto.split("\n")) {
            var atual = StringBuilder()
            for (palavra in paragrafo.split(" ")) {
                val teste = if (atual.isEmpty()) palavra else "$atual $palavra"
                if (p.measureText(teste) <= largura || atual.isEmpty()) {
                    atual = StringBuilder(teste)
                } else {
                    linhas.add(atual.toString())
                    atual = StringBuilder(palavra)
                }
            }
            linhas.add(atual.toString())
        }
        return linhas
    }

    private fun deNivel(alerta: Paint, atencao: Paint, cinza: Paint, corpo: Paint, n: Nivel): Paint =
        when (n) {
            Nivel.ALERTA -> alerta
            Nivel.ATENCAO -> atencao
            Nivel.APAGADO -> cinza
            Nivel.NORMAL -> corpo
        }

    /** Abre o compartilhamento do sistema; uma falha ao abrir não derruba o app. */
    fun compartilhar(context: Context, arquivo: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", arquivo)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Painel do consultor (carteira de licenças)")
            // The flag lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is launched with NEW_TASK so a non-Activity context can start it, and
        // runCatching absorbs a failure to launch.
        runCatching {
            context.startActivity(Intent.createChooser(intent, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
