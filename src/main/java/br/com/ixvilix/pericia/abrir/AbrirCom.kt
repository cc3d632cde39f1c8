package br.com.ixvilix.pericia.abrir

import android.content.Context
import android.content.Intent

/**
 * Junta os leitores (arquivos → [ArquivosRecebidos], PDF → separar, texto → achar coordenada)
 * e devolve o resultado em português.
 */
internal object AbrirCom {

    /**
     * O que o "Abrir com" trouxe, já separado por destino e em português.
     */
    class Recebido(
        /** Camadas prontas para o mapa. */
        val camadas: List<ArquivosRecebidos.Camada>,
        /** PDFs a levar para Ler documento, abertos um por um. */
        val pdfs: List<RecebidosDoAndroid.Item>,
        /** Coordenada achada em um texto recebido. */
        val coordenada: Pair<Double, Double>?,
        /** Avisos do que não abriu, em português. */
        val falhas: List<String>,
    ) {
        /**
         * Para onde o relatório leva o usuário. null = nada para abrir (só avisos).
         */
        val ferramenta: String?
            get() = when {
                // The order sets precedence. Any PDF wins, so one PDF plus one layer still leads
                // to "documentos". A coordinate is only set on the text path, where both lists are
                // empty.
                pdfs.isNotEmpty() -> "documentos"
                camadas.isNotEmpty() -> "mapa_geral"
                coordenada != null -> "coordenada"
                else -> null
            }

        /**
         * O relatório que aparece na tela. Fala com o nome real do arquivo, porque o outro
         * app mostrou esse nome e o usuário não deve ouvir outro.
         */
        fun resumo(): String {
            val partes = mutableListOf<String>()
            when (camadas.size) {
                0 -> Unit
                1 -> partes += "\"${camadas[0].nome}\" virou camada no mapa " +
                    "(${camadas[0].feicoes.size} feição(ões)). " +
                    "Nome e cor: toque nela no painel de camadas."
                else -> partes += "${camadas.size} camadas novas no mapa: " +
                    camadas.joinToString(", ") { it.nome } + "."
            }
            // Só o primeiro aviso das camadas entra no relatório.
            val avisosCamadas = camadas.flatMap { it.avisos }
            // With three layers each giving a warning, only the first warning is shown.
            avisosCamadas.firstOrNull()?.let { partes += it }
            if (pdfs.isNotEmpty())
                partes += "Lendo o PDF \"${pdfs[0].nome}\" em Ler documento…"
            if (pdfs.size > 1)
                // For example, three PDFs received means one is read and the text says "Os outros
                // 2 PDF(s)".
                partes += "Os outros ${pdfs.size - 1} PDF(s) ficaram de fora: abra um por vez."
            if (coordenada != null)
                partes += "Coordenada recebida: siga a seta até o ponto."
            falhas.firstOrNull()?.let { partes += it }
            // The first failure is shown in full and the rest are only counted. Four failures give
            // one message plus "E mais 3".
            if (falhas.size > 1) partes += "E mais ${falhas.size - 1} arquivo(s) que não abriram."
            return partes.joinToString(" ")
        }
    }

    /** Lê o que chegou: texto primeiro, depois os arquivos, com a posição do aparelho como último recurso. */
    fun ler(contexto: Context, intent: Intent, perto: Pair<Double, Double>?): Recebido {
        // Text takes priority. When the intent carries text, it returns here and no attached file
        // is read.
        RecebidosDoAndroid.texto(intent)?.let { texto ->
            val achado = CoordenadaNoTexto.achar(texto)
            return Recebido(
                camadas = emptyList(),
                pdfs = emptyList(),
                coordenada = achado,
                falhas = if (achado == null) listOf(CoordenadaNoTexto.semCoordenada(texto))
                         else emptyList(),
            )
        }
        val itens = RecebidosDoAndroid.itens(contexto, intent)
        // With nothing received, the only entry is a failure, so `ferramenta` is null.
        if (itens.isEmpty()) {
            return Recebido(
                camadas = emptyList(),
                pdfs = emptyList(),
                coordenada = null,
                falhas = listOf("Nenhum arquivo chegou."),
            )
        }
        val falhas = mutableListOf<String>()
        val pdfs = mutableListOf<RecebidosDoAndroid.Item>()
        // Separa também pelo conteúdo: o nome e o tipo nem sempre dizem que é PDF.
        val lidos = mutableListOf<ArquivosRecebidos.Arquivo>()
        for (item in itens) {
            // Checking name and type first avoids reading the bytes of an obvious PDF.
            if (ArquivosRecebidos.ehPdf(item.nome, item.tipo)) {
                pdfs += item
                continue
            }
            val bytes = try {
                RecebidosDoAndroid.ler(contexto, item)
            } catch (e: RecebidosDoAndroid.Grande) {
                // The exception's message becomes the warning. A null message adds an empty
                // string.
                falhas += e.message.orEmpty()
                continue
            }
            if (bytes == null) {
                falhas += "Não consegui abrir \"${item.nome}\"."
                continue
            }
            val arquivo = ArquivosRecebidos.Arquivo(item.nome, bytes, item.tipo)
            // A PDF caught here by its content goes to `pdfs` as the item, not as the bytes
            // already read.
            if (ArquivosRecebidos.formato(arquivo) == ArquivosRecebidos.Formato.PDF) pdfs += item
            else lidos += arquivo
        }
        // Sem [perto], usa a última posição conhecida do aparelho.
        val lido = ArquivosRecebidos.ler(lidos, perto ?: RecebidosDoAndroid.ultimaPosicao(contexto))
        // Read failures come before parse failures, so `resumo` shows a read failure first.
        return Recebido(
            camadas = lido.camadas,
            pdfs = pdfs,
            coordenada = null,
            falhas = falhas + lido.falhas,
        )
    }
}
