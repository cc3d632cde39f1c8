package br.com.ixvilix.pericia.laudo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface

import br.com.ixvilix.pericia.captura.AssinaturaAparelho
import br.com.ixvilix.pericia.captura.ConferenciaSessao
import br.com.ixvilix.pericia.dados.Banco
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.RegistroFicha
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.fichas.ResumoChecklist
import br.com.ixvilix.pericia.fichas.parseRespostas
import br.com.ixvilix.pericia.geo.Utm

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gera o RELATÓRIO EDITÁVEL (.docx) — a versão de TRABALHO do laudo.
 *
 * Não é a prova: a prova é o original com hash + a raiz selada + o PDF.
 * O .docx é assumidamente EDITÁVEL, e por isso traz um aviso claro: editar
 * este arquivo NÃO altera a prova, e o conteúdo editado passa a ser de
 * responsabilidade de quem o assina.
 *
 * Inclui capa, aviso, croqui, checklists, cada foto, coordenadas UTM/geo,
 * data/hora, endereço, ocorrência, observação, os indícios de restrição
 * ambiental, o SHA-256 de cada foto e o relatório de integridade. As fotos
 * entram reduzidas; o hash é sempre o do original.
 */
object LaudoDocx {

    /** Lado maior (px) da foto embutida no .docx. */
    const val LADO_MAX_PX = 1600

    private const val LARGURA_UTIL_CM = 17.0

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val fmt = ThreadLocal.withInitial {
        SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
    }

    /**
     * Gera o .docx da sessão em [destino], gravando por cima. Em caso de
     * falha na gravação, o arquivo parcial é apagado.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun gerar(
        banco: Banco,
        sessao: Sessao,
        fotos: List<Foto>,
        destino: File,
        checklists: List<RegistroFicha> = emptyList(),
    ): File {
        val (blocos, imagens) = conteudo(banco, sessao, fotos, checklists, pdf = false)

        // Em caso de falha na gravação, apaga o .docx parcial.
        try {
            destino.outputStream().use { out ->
                Docx.escrever(out, sessao.titulo, blocos, imagens)
            }
        } catch (t: Throwable) {
            runCatching { destino.delete() }
            throw t
        }
        return destino
    }

    /**
     * Conteúdo do relatório, o mesmo no .docx e no PDF ([LaudoPdf.gerar]). Com [pdf], sai o
     * aviso de versão editável e o texto de integridade nomeia o PDF; [Conteudo.idCroqui] diz
     * qual imagem é o croqui, que o PDF desenha em vetor.
     */
    internal data class Conteudo(
        val blocos: List<Docx.Bloco>,
        val imagens: List<Docx.Imagem>,
        val croqui: Croqui.Desenho? = null,
        val idCroqui: Int = -1,
    )

    internal fun conteudo(
        banco: Banco,
        sessao: Sessao,
        fotos: List<Foto>,
        checklists: List<RegistroFicha>,
        pdf: Boolean,
    ): Conteudo {
        val blocos = mutableListOf<Docx.Bloco>()
        val imagens = mutableListOf<Docx.Imagem>()

        fun p(t: String, negrito: Boolean = false, tam: Double? = null, mono: Boolean = false, italico: Boolean = false) {
            blocos += Docx.Bloco.Paragrafo(t, negrito, tam, mono, italico)
        }

        // ---- Capa ----
        blocos += Docx.Bloco.Titulo("RELATÓRIO TÉCNICO-FOTOGRÁFICO DE VISTORIA")
        p(sessao.titulo, tam = 13.0)
        sessao.atividadeCodigo?.let { codigo ->
            val rotulo = sessao.atividadeNome?.let { " — $it" } ?: ""
            p("Atividade (DN COPAM 217/2017): $codigo$rotulo")
        }
        sessao.processo?.let { p("Processo/Auto: $it") }
        if (checklists.isNotEmpty()) {
            // Malformed checklist JSON counts as no answers instead of aborting the report. The
            // same rule applies to each checklist below.
            val respostas = checklists.flatMap { runCatching { parseRespostas(it.respostasJson) }.getOrElse { emptyList() } }
            p("Checklist: ${ResumoChecklist.contagem(respostas)}")
        }
        p("Início: ${fmt.get().format(Date(sessao.criadaEm))}")
        p("Registros fotográficos: ${fotos.size}")
        p("Datum de referência: SIRGAS 2000 (EPSG:4674)")
        if (!pdf) p(AVISO_EDITAVEL, negrito = true, tam = 9.0)
        p(
            "Este documento reúne registros fotográficos georreferenciados produzidos " +
            "em campo. Cada imagem possui código hash SHA-256 calculado no momento da " +
            "captura. As indicações de restrição ambiental são INDÍCIOS obtidos por " +
            "consulta a bases públicas, sujeitos à precisão do receptor GNSS e à data " +
            "de extração das camadas; não substituem a análise técnica.",
            tam = 9.0,
        )

        // A failure reading the walking path yields an empty line, not an error. When montar
        // returns null, the whole croqui section is skipped.
        var desenho: Croqui.Desenho? = null
        var idCroqui = -1
        Croqui.montar(
            registros = Croqui.registrosDe(fotos),
            trilha = runCatching { banco.pontosCaminhamento(sessao.id).map { it.lat to it.lon } }
                .getOrElse { emptyList() },
            largura = 515f, altura = 330f, margem = 22f,
        )?.let { croqui ->
            blocos += Docx.Bloco.Titulo("Croqui de situação", 2)
            val png = CroquiDesenho.png(croqui, 515f, 330f)
            // The lambda runs later inside Docx.escrever and writes the PNG bytes already
            // generated here.
            imagens += Docx.Imagem("croqui", png = true) { it.write(png) }
            desenho = croqui; idCroqui = imagens.lastIndex
            // 17 cm × 360 000 EMU/cm, the same value as LARGURA_UTIL_CM.
            val w = 6_120_000L // ~17 cm, largura útil (mesma largura-base das fotos abaixo)
            // Multiplying before dividing keeps Long precision. 6 120 000 × 330 / 515 = 3 921 553
            // EMU, about 10.9 cm, which keeps the 515:330 drawing ratio.
            blocos += Docx.Bloco.ImagemEmLinha(imagens.lastIndex, w, w * 330 / 515, "Croqui de situação")
            p(
                "Croqui esquemático, sem mapa de fundo. Números: registros fotográficos; " +
                "seta: direção da câmera (norte da quadrícula); linha cinza: caminhamento. " +
                "Não é planta topográfica: cada ponto tem a precisão do GNSS do seu registro. " +
                "UTM SIRGAS 2000, fuso ${croqui.fuso}.",
                tam = 8.0, italico = true,
            )
        }

        // Anexo de checklist da vistoria: gabarito de apoio, não prova do
        // transitado; cada item relaciona a respectiva foto pela observação.
        checklists.forEach { reg ->
            // Números dos registros cuja observação aponta para o item do checklist.
            fun registrosDoItem(item: String): List<Int> =
                fotos.mapIndexedNotNull { i, f -> if (f.observacao == "Checklist: $item") i + 1 else null }

            // Each checklist starts on its own page.
            blocos += Docx.Bloco.QuebraPagina
            blocos += Docx.Bloco.Titulo("Checklist da vistoria")
            p(reg.modeloNome, tam = 11.0)
            p("Preenchido em ${fmt.get().format(Date(reg.instante))} · " +
                ResumoChecklist.coordenada(reg.lat, reg.lon), tam = 9.0)
            val respostas = runCatching { parseRespostas(reg.respostasJson) }.getOrElse { emptyList() }
            // Items referenced by a photo observation count as relevant. The photo link is an
            // exact match on the text "Checklist: <item>", and the numbers are 1-based.
            val marcados = ResumoChecklist.relevantes(respostas) { item -> registrosDoItem(item).isNotEmpty() }
            marcados.groupBy { it.secao }.forEach { (secao, itens) ->
                blocos += Docx.Bloco.Titulo(secao, 2)
                itens.forEach { resposta ->
                    p("${ResumoChecklist.marca(resposta.valor)} ${resposta.item}", tam = 9.5)
                    resposta.observacao?.let { p("obs.: $it", tam = 9.0, italico = true) }
                    val refs = registrosDoItem(resposta.item)
                    if (refs.isNotEmpty()) p("foto(s): registro ${refs.joinToString(", ")}", tam = 8.5)
                }
            }
            ResumoChecklist.naoMarcados(respostas, marcados)?.let { p(it, tam = 9.0) }
            p("Roteiro de apoio à vistoria: não substitui o registro formal nem a análise técnica.",
                tam = 8.0, italico = true)
        }

        // ---- Uma seção por foto (foto; coordenadas; restrições; hash) ----
        fotos.forEachIndexed { i, foto ->
            blocos += Docx.Bloco.QuebraPagina
            // Record numbers are 1-based and match the "Registro N" labels given to the conference
            // leaves.
            blocos += Docx.Bloco.Titulo("Registro ${i + 1} de ${fotos.size}", nivel = 2)

            // The captioned file is preferred for display. The hash printed below is always the
            // original's.
            val arq = File(foto.arquivoComLegenda ?: foto.arquivoOriginal)
            // If the file is missing or unreadable, the image is left out, but the text of the
            // record is still written.
            dimensoes(arq)?.let { (w, h) ->
                imagens += Docx.Imagem("foto${i + 1}", png = false) { out -> gravarReduzida(arq, out) }
                // Escala para caber na largura útil (~17 cm) mantendo a proporção.
                // Sizes are in cm and later converted at 360 000 EMU per cm. A landscape photo
                // fills the 17 cm width.
                var wCm = LARGURA_UTIL_CM; var hCm = LARGURA_UTIL_CM * h / w
                // Tall photos are capped at 13 cm high. For example, 3000×4000 gives 22.7 cm,
                // which becomes 13 cm × 9.75 cm.
                if (hCm > 13.0) { hCm = 13.0; wCm = 13.0 * w / h }
                blocos += Docx.Bloco.ImagemEmLinha(
                    id = imagens.lastIndex,
                    cx = (wCm * 360_000).toLong(),
                    cy = (hCm * 360_000).toLong(),
                    descricao = "Registro ${i + 1}",
                )
            }

            // Coordenadas
            if (foto.lat == 0.0 && foto.lon == 0.0) {
                p("SEM POSIÇÃO GNSS NO MOMENTO DA CAPTURA", negrito = true, tam = 9.0)
            } else {
                p("UTM SIRGAS 2000: ${Utm.projetar(foto.lat, foto.lon).formatado()}", tam = 9.0)
                // Locale.US forces a dot decimal separator, so the comma between lat and lon stays
                // unambiguous.
                p("Geográfica: %.6f, %.6f".format(Locale.US, foto.lat, foto.lon), tam = 9.0)
                p("Precisão do GNSS: ±%.0f m (68%% de confiança)".format(foto.precisaoM), tam = 9.0)
                if (foto.provedor == "network") p("Posição por rede (aproximada), não por GNSS", negrito = true, tam = 9.0)
                if (foto.simulada) p("Posição marcada como simulada pelo Android no momento da foto", negrito = true, tam = 9.0)
            }

            p("Data/hora: ${fmt.get().format(Date(foto.instante))}", tam = 9.0)
            foto.altitudeM?.let { p("Altitude: %.0f m".format(it), tam = 9.0) }
            foto.azimuteGraus?.let { az ->
                val inc = foto.inclinacaoGraus?.let { ", elevação %.0f°".format(it) } ?: ""
                val verdadeiro = foto.declinacaoGraus?.let { dec ->
                    " / %.0f° verdadeiro".format((az + dec + 360) % 360)
                } ?: ""
                p("Azimute da câmera: %.0f° magnético%s%s".format(az, verdadeiro, inc), tam = 9.0)
            }

            // Vínculos cadastrais
            foto.endereco?.let { p("Endereço: $it", tam = 9.0) }
            foto.tipoOcorrencia?.let { p("Ocorrência: $it", tam = 9.0) }
            foto.observacao?.takeIf { it.isNotBlank() }?.let { p("Observação: $it", tam = 9.0) }

            // Indícios de restrição ambiental
            val restricoes = banco.restricoesDaFoto(foto.id)
            if (restricoes.isNotEmpty()) {
                p("Indícios de restrição ambiental:", negrito = true, tam = 9.0)
                restricoes.forEach { r ->
                    p(
                        "• ${r.camada} (${r.fonte}): ${LaudoPdf.legivel(r.situacao)}, " +
                            "${"%.0f".format(Locale.US, r.distanciaM)} m",
                        tam = 8.5,
                    )
                    p(
                        "  base de ${r.dataExtracao}, pacote ${r.pacoteVersao}, " +
                            "simplificação ${r.toleranciaM} m",
                        tam = 7.5, mono = true,
                    )
                }
            }

            p("SHA-256 do original: ${foto.sha256}", tam = 7.5, mono = true)
        }

        // ---- Relatório de integridade ----
        blocos += Docx.Bloco.QuebraPagina
        blocos += Docx.Bloco.Titulo("Relatório de integridade")
        p(
            "Cada arquivo original teve o hash SHA-256 calculado no instante da " +
            "captura, antes de qualquer processamento. Conferir os códigos abaixo " +
            "contra os arquivos entregues demonstra que o arquivo não foi alterado " +
            "(Linux/macOS: sha256sum ARQUIVO.jpg; Windows: certutil -hashfile " +
            "ARQUIVO.jpg SHA256). As fotos deste ${if (pdf) "PDF" else ".docx"} são cópias reduzidas e NÃO " +
            "conferem com o hash; a conferência é feita com os originais.",
            tam = 9.0,
        )
        sessao.raizMerkle?.let { raiz ->
            val versao = if (sessao.merkleVersao >= 2) "v2, RFC 6962" else "v1"
            p("Raiz de Merkle da sessão (${fotos.size} fotos, árvore $versao):", negrito = true, tam = 9.0)
            p(raiz, tam = 7.5, mono = true)
        } ?: p("Vistoria não encerrada: sem raiz selada.", negrito = true, tam = 9.0)
        if (sessao.assinaturaSelo != null) {
            // Only the first '|'-separated segment of cadeiaSelo is passed on. A null chain passes
            // null.
            val fp = AssinaturaAparelho.impressaoDe(sessao.cadeiaSelo?.split('|')?.firstOrNull())
            p(
                "Raiz assinada pela chave deste aparelho (ECDSA P-256), chave $fp. " +
                "A assinatura liga a vistoria ao aparelho, não a uma pessoa.",
                tam = 9.0,
            )
        }
        p(
            if (sessao.carimboTempo == null) "Carimbo do tempo (RFC 3161): não aplicado."
            else "Carimbo do tempo (RFC 3161) aplicado sobre a raiz; autoridade: " +
                "${sessao.carimboAutoridade ?: "não registrada"}.",
            tam = 9.0,
        )

        // Conferência feita no aparelho: o estado de cada arquivo vem de
        // ConferenciaSessao.conferir().
        val conf = ConferenciaSessao.conferir(
            esperadaDaSessao = sessao.raizMerkle,
            folhas = fotos.mapIndexed { i, f ->
                ConferenciaSessao.Folha(f.arquivoOriginal, f.sha256, "Registro ${i + 1}")
            },
            merkleVersao = sessao.merkleVersao,
        )
        // The timestamp is when this file is generated, not when the photos were captured.
        p("Conferência automática em ${fmt.get().format(Date())}: ${conf.resumo()}", tam = 9.0)
        p("Arquivos: ${conf.arquivosIntegros} de ${conf.itens.size} conferem com o hash da captura.", tam = 9.0)
        // Keyed by original path, so duplicate paths collapse to the last state.
        val estadoPorArquivo = conf.itens.associate { it.arquivo to it.estadoArquivo }
        fotos.forEach { f ->
            val st = when (estadoPorArquivo[f.arquivoOriginal]) {
                ConferenciaSessao.EstadoArquivo.INTEGRO -> "confere"
                ConferenciaSessao.EstadoArquivo.ALTERADO -> "ALTERADO"
                ConferenciaSessao.EstadoArquivo.AUSENTE -> "AUSENTE"
                else -> "não conferido"
            }
            // The file name is shown with the SHA-256 on the next line, so the hash can be checked
            // against the delivered original.
            p("${File(f.arquivoOriginal).name} [$st]\n${f.sha256}", tam = 7.5, mono = true)
        }
        return Conteudo(blocos, imagens, desenho, idCroqui)
    }

    /** Dimensões EXIBIDAS (EXIF aplicado), sem carregar o bitmap. */
    private fun dimensoes(arq: File): Pair<Int, Int>? {
        // Reads only the header (inJustDecodeBounds), so no pixels are allocated.
        if (!arq.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(arq.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // An unreadable EXIF counts as normal orientation. Only the 90° and 270° rotations swap
        // width and height.
        val rotacionada = (runCatching {
            ExifInterface(arq.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)) in setOf(
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270)
        return if (rotacionada) bounds.outHeight to bounds.outWidth
        else bounds.outWidth to bounds.outHeight
    }

    /**
     * Decodifica COM subamostragem (o degrau é a maior potência de 2 que ainda
     * deixa o lado maior ≥ [LADO_MAX_PX]), redimensiona para no máximo
     * [LADO_MAX_PX] e grava JPEG orientado, qualidade 85. Reencodar não afeta
     * o hash: este arquivo é cópia para o Word, não a prova.
     */
    private fun gravarReduzida(arq: File, out: OutputStream) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(arq.absolutePath, bounds)
        var amostra = 1
        // Picks the largest power-of-2 step that still leaves the longer side at least
        // LADO_MAX_PX. Example: a 4000 px side gives 4000/2 = 2000 ≥ 1600, so amostra = 2. The
        // next test, 4000/4 = 1000, stops the loop. Any side under 3200 keeps amostra = 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (amostra * 2) >= LADO_MAX_PX) amostra *= 2
        // If decoding fails nothing is written to out, and the image entry stays empty.
        val orientado = LaudoPdf.decodificarOrientado(arq, amostra) ?: return
        try {
            // After subsampling the longer side can still exceed LADO_MAX_PX. For example,
            // 2000×1500 gives escala 0.8, which yields 1600×1200 with the aspect ratio kept.
            val bmp = if (maxOf(orientado.width, orientado.height) > LADO_MAX_PX) {
                val escala = LADO_MAX_PX.toFloat() / maxOf(orientado.width, orientado.height)
                Bitmap.createScaledBitmap(
                    orientado,
                    (orientado.width * escala).toInt(),
                    (orientado.height * escala).toInt(),
                    true,
                )
            } else {
                orientado
            }
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            // When no scaling happened, bmp is the same object as orientado. Recycling it here as
            // well would recycle that bitmap twice, so only a separate scaled copy is freed.
            if (bmp !== orientado) bmp.recycle()
        } finally {
            // Runs even if compress throws, so the decoded bitmap is always released.
            orientado.recycle()
        }
    }

    /** Aviso fixo: o .docx é de TRABALHO; editá-lo não altera a prova. */
    const val AVISO_EDITAVEL =
        "Versão editável do relatório. A prova da vistoria são os arquivos " +
        "originais com hash SHA-256, a raiz selada e o relatório em PDF gerado " +
        "pelo aplicativo. Editar este arquivo não altera essa prova, e o texto " +
        "editado passa a ser de responsabilidade de quem o assina."
}
