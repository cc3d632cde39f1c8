/*
 * Draws a landscape PDF report of a forest inventory session and writes it to the given file. The
 * report has a header with the session data and volume method, then sampling statistics from
 * EstatisticaAcs, a per-parcel table built with Dendrometria.resumir, a session total line and a
 * closing note. The current page, canvas, page number and vertical cursor y are local variables of
 * gerar, shared by the local functions quebrarPagina and linha, which handle pagination. On any
 * failure the destination file is deleted and the exception rethrown, and the document is closed
 * in every case.
 */
package br.com.ixvilix.pericia.florestal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InventarioPdf {

    /**
     * Page size in PDF points (1/72 inch); 842 by 595 is A4 landscape.
     */
    private const val LARGURA = 842
    private const val ALTURA = 595
    private const val MARGEM = 36f
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val fmt = ThreadLocal.withInitial { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")) }

    private fun titulo(size: Float, bold: Boolean = true) = Paint().apply {
        color = Color.BLACK
        textSize = size
        isAntiAlias = true
        typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    private fun mono(size: Float) = Paint().apply {
        color = Color.DKGRAY
        textSize = size
        isAntiAlias = true
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }

    @Throws(IOException::class)
    fun gerar(
        sessao: SessaoInventario,
        parcelas: List<ParcelaInventario>,
        arvores: List<ArvoreInventario>,
        destino: File
    ): File {
        val doc = PdfDocument()
        try {
            var numero = 1
            // Page numbers start at 1 and only quebrarPagina increments them.
            var pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
            var c: Canvas = pagina.canvas
            // y is the baseline of the next text line, measured from the top of the page.
            var y = MARGEM + 16f

            // The current page is finished before the next is started, because PdfDocument allows
            // only one open page at a time. The new page gets a continuation header, and y ends 20
            // points below the start position.
            fun quebrarPagina(cabecalho: String) {
                doc.finishPage(pagina)
                numero++
                pagina = doc.startPage(PdfDocument.PageInfo.Builder(LARGURA, ALTURA, numero).create())
                c = pagina.canvas
                y = MARGEM + 16f
                c.drawText(cabecalho, MARGEM, y, titulo(10f))
                y += 20f
            }

            // Breaks the page once y passes 595 - 36 - 16 = 543. y advances only when x is at the
            // margin, so text placed in later columns stays on the same line. Calls with
            // alturaLinha 0 do not advance y at all, so the caller must move y itself.
            fun linha(texto: String, p: Paint, x: Float = MARGEM, alturaLinha: Float = 14f) {
                if (y > ALTURA - MARGEM - 16f)
                    quebrarPagina("Inventário florestal — ${sessao.nome} (continuação)")
                c.drawText(texto, x, y, p)
                if (x <= MARGEM) y += alturaLinha
            }

            // Cabeçalho
            c.drawText("INVENTÁRIO FLORESTAL", MARGEM, y, titulo(16f))
            y += 24f
            c.drawText(sessao.nome, MARGEM, y, titulo(12f, false))
            y += 18f
            // Missing forest type or sampling method yields an empty suffix instead of text.
            val sTipo = sessao.tipoFloresta?.let { " · ${it.rotulo}" } ?: ""
            val sAm = sessao.metodoAmostragem?.let { " · Amostragem: $it" } ?: ""
            c.drawText("Área total: ${"%.2f".format(Locale.US, sessao.areaTotalHa)} ha$sTipo$sAm", MARGEM, y, titulo(10f, false))
            y += 16f
            c.drawText("Gerado em ${fmt.get().format(Date())}", MARGEM, y, mono(8.5f))
            y += 16f
            // The declared-volume wording is used unless volumes come from trees and a form factor
            // is present.
            val metodo = if (!sessao.volumePelasArvores || sessao.fatorForma == null)
                "Volume por parcela: informado pelo responsável técnico (equação volumétrica fundamentada no relatório)"
            else
                "Volume por parcela: soma das árvores vivas, V = g · H · f, com f = ${"%.3f".format(Locale.US, sessao.fatorForma)} (informado pelo responsável técnico)"
            c.drawText(metodo, MARGEM, y, titulo(9f, false)); y += 14f
            sessao.dapMinimoCm?.let {
                c.drawText("Nível de inclusão: DAP ≥ ${"%.1f".format(Locale.US, it)} cm", MARGEM, y, titulo(9f, false)); y += 14f
            }
            y += 10f

            // Estatística ACS (Anexo I, itens 2.9 a 2.19).
            val parcelasAcs = parcelas.mapNotNull { p -> p.volumeM3?.let { EstatisticaAcs.Parcela(p.areaM2, it) } }
            val st = EstatisticaAcs.calcular(parcelasAcs, sessao.areaTotalHa, sessao.erroAdmissivelPercent, sessao.nivelConfiancaPercent)
            c.drawText("ESTATÍSTICA DE AMOSTRAGEM (Anexo I, itens 2.9 a 2.19)", MARGEM, y, titulo(11f)); y += 18f
            // When calcular returns null, only a one-line note is printed in place of the
            // statistics.
            if (st == null) {
                linha("Menos de 2 parcelas com volume informado — sem estatística possível.", titulo(9f, false))
            } else {
                listOf(
                    "2.9/2.13 — Volume médio por hectare: ${"%.4f".format(Locale.US, st.volumeMedioPorHectareM3)} m³/ha",
                    "2.10 — Volume total estimado da população: ${"%.2f".format(Locale.US, st.volumeTotalEstimadoM3)} m³",
                    "2.11 — Variância: ${"%.6f".format(Locale.US, st.variancia)}",
                    "2.12 — Desvio-padrão: ${"%.4f".format(Locale.US, st.desvioPadrao)}",
                    "2.14 — Valor de \"T\" de Student (${sessao.nivelConfiancaPercent.toInt()}% de probabilidade): ${"%.3f".format(Locale.US, st.valorT)}",
                    "2.15 — Erro-padrão da média: ${"%.4f".format(Locale.US, st.erroPadraoDaMedia)}",
                    "2.16 — Coeficiente de variação: ${"%.2f".format(Locale.US, st.coeficienteDeVariacaoPercent)}%",
                    "2.17 — Limite do erro de amostragem admissível: ${"%.0f".format(Locale.US, st.erroAdmissivelPercent)}%, ao nível de ${sessao.nivelConfiancaPercent.toInt()}% de probabilidade",
                    "2.18 — Erro calculado de amostragem: ${"%.2f".format(Locale.US, st.erroAmostralCalculadoPercent)}% ${if (st.aprovado) "(dentro do admissível)" else "(ACIMA do admissível)"}",
                    "2.19 — Intervalo de confiança: [${"%.2f".format(Locale.US, st.intervaloConfiancaInferiorM3)}, ${"%.2f".format(Locale.US, st.intervaloConfiancaSuperiorM3)}] m³"
                ).forEach { linha(it, titulo(9f, false)) }
            }
            y += 10f

            // Tabela 2.20 — cada parcela com DAP médio, área basal, altura média, árvores/ha e volume.
            linha("RELATÓRIO FINAL (Anexo I, item 2.20)", titulo(11f)); y += 4f
            // These are the x positions of the columns. Each row draws its values by index against
            // this list, so valores must keep the same order and count of seven.
            val colunas = listOf(
                "Parcela" to MARGEM,
                "Área (m²)" to 126f,
                "DAP médio (cm)" to 226f,
                "Área basal (m²)" to 356f,
                "Altura média (m)" to 486f,
                "Árvores/ha" to 616f,
                "Volume (m³)" to 726f
            )
            // alturaLinha 0 keeps all headers on one baseline; the next line then advances y once
            // for the whole header row.
            colunas.forEach { (t, x) -> linha(t, titulo(8.5f), x, 0f) }
            y += 14f
            // The rule sits 10 points above the new baseline, between the header row and the first
            // data row.
            c.drawLine(MARGEM, y - 10f, (LARGURA - MARGEM), y - 10f, mono(1f))

            // Parcels are listed by number, and each parcel's trees are matched by parcelaId
            // against the parcel id.
            parcelas.sortedBy { it.numero }.forEach { pi ->
                val arvP = arvores.filter { it.parcelaId == pi.id }
                val res = Dendrometria.resumir(arvP, pi.areaM2)
                val valores = listOf(
                    pi.numero.toString(),
                    "%.0f".format(Locale.US, pi.areaM2),
                    res.dapMedioCm?.let { "%.1f".format(Locale.US, it) } ?: "—",
                    "%.4f".format(Locale.US, res.areaBasalM2),
                    res.alturaMediaM?.let { "%.1f".format(Locale.US, it) } ?: "—",
                    res.nPorHa?.let { "%.0f".format(Locale.US, it) } ?: "—",
                    pi.volumeM3?.let { "%.3f".format(Locale.US, it) } ?: "—"
                )
                // Rows are drawn with drawText rather than linha, so the page break is checked
                // here. On a new page the column headers are redrawn before the row.
                if (y > ALTURA - MARGEM - 16f) {
                    quebrarPagina("Inventário florestal — ${sessao.nome} (continuação)")
                    colunas.forEach { (t, x) -> linha(t, titulo(8.5f), x, 0f) }
                    y += 14f
                }
                valores.forEachIndexed { i, t -> c.drawText(t, colunas[i].second, y, mono(8.5f)) }
                y += 14f
            }

            // Totais/médias da sessão (calculados sobre todas as árvores registradas).
            y += 8f
            c.drawLine(MARGEM, y - 10f, (LARGURA - MARGEM), y - 10f, mono(1f))
            // Only parcels with at least one tree count toward the sampled area. For example, with
            // parcels of 400 and 600 m² where only the first has trees, the per-hectare averages
            // use 400 m².
            val idsComArvores = arvores.map { it.parcelaId }.toSet()
            // Área efetivamente amostrada (soma das parcelas com árvores) — base
            // das médias por hectare da sessão.
            val areaAmostrada = parcelas.filter { it.id in idsComArvores }.sumOf { it.areaM2 }
            val resTotal = Dendrometria.resumir(arvores, areaAmostrada)
            // The total volume is the population estimate from the statistics, or a dash when
            // there are none.
            val volTotal = st?.let { "%.2f".format(Locale.US, it.volumeTotalEstimadoM3) } ?: "—"
            linha(
                "TOTAL/MÉDIA DA SESSÃO — DAP médio: ${resTotal.dapMedioCm?.let { "%.1f".format(Locale.US, it) } ?: "—"} cm · " +
                    "Área basal: ${"%.4f".format(Locale.US, resTotal.areaBasalM2)} m²${resTotal.areaBasalPorHaM2?.let { " (${"%.2f".format(Locale.US, it)} m²/ha)" } ?: ""} · " +
                    "Altura média: ${resTotal.alturaMediaM?.let { "%.1f".format(Locale.US, it) } ?: "—"} m · " +
                    "Árvores/ha: ${resTotal.nPorHa?.let { "%.0f".format(Locale.US, it) } ?: "—"} · " +
                    "Volume total: $volTotal m³",
                titulo(9f)
            )
            y += 20f
            listOf(
                "Volume de cada parcela é o informado por quem mediu, pela equação volumétrica",
                "escolhida e fundamentada no processo — este relatório não aplica equação",
                "volumétrica nenhuma automaticamente (o Termo de Referência exige que ela seja",
                "informada, não fixa uma fórmula única)."
            ).forEach { linha(it, titulo(8f, false)) }

            // The last page must be finished before writeTo.
            doc.finishPage(pagina)
            // use closes the stream even when writeTo throws.
            FileOutputStream(destino).use { doc.writeTo(it) }
        } catch (t: Throwable) {
            // A failed delete is swallowed so that the original exception still propagates.
            runCatching { destino.delete() }
            throw t
        } finally {
            // Closing releases the document's resources on success and failure alike; errors from
            // close are ignored.
            runCatching { doc.close() }
        }
        return destino
    }
}
