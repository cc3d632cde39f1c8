package br.com.ixvilix.pericia.fichas

import java.util.Locale

/**
 * Formatação pura (sem Android) das respostas do checklist.
 */
object ResumoChecklist {

    /** Marca legível de uma resposta para o texto das fotos/evidência. */
    fun marca(v: ValorResposta): String = when (v) {
        ValorResposta.CONFORME -> "[CONFORME]"
        ValorResposta.NAO_CONFORME -> "[NÃO CONFORME]"
        ValorResposta.NAO_SE_APLICA -> "[N/A]"
        // NAO_RESPONDIDO reaches the text only when relevantes kept it for an observation or a
        // photo, so it is labelled as an annotation, not a verdict.
        ValorResposta.NAO_RESPONDIDO -> "[ANOTADO]"
    }

    /**
     * Itens que merecem aparecer no texto: marcados, com observação ou com
     * foto vinculada.
     */
    fun relevantes(
        respostas: List<Resposta>,
        temFoto: (idItem: String) -> Boolean = { false },
    ): List<Resposta> = respostas.filter { r ->
        !(r.valor == ValorResposta.NAO_RESPONDIDO && r.observacao == null && !temFoto(r.item))
    }

    /** Contagem textual do marcado vs total (ex.: "4 de 12 item(ns) marcado(s), 2 não conforme(s)"). */
    fun contagem(respostas: List<Resposta>): String {
        // NAO_SE_APLICA counts as marked; only NAO_RESPONDIDO is left out of this count.
        val marcados = respostas.count { it.valor != ValorResposta.NAO_RESPONDIDO }
        val nc = respostas.count { it.valor == ValorResposta.NAO_CONFORME }
        return "$marcados de ${respostas.size} item(ns) marcado(s), $nc não conforme(s)"
    }

    /**
     * Linha registrando os itens do roteiro que ficaram fora de [relevantes];
     * null quando não sobra nenhum.
     */
    fun naoMarcados(respostas: List<Resposta>, relevantes: List<Resposta>): String? {
        // Assumes relevantes was filtered from respostas, e.g. 12 responses with 4 relevant gives
        // 8.
        val total = respostas.size - relevantes.size
        return when {
            total <= 0 -> null
            // Reached only when every item was filtered out, so total equals respostas.size here.
            relevantes.isEmpty() ->
                "Roteiro consultado em campo; nenhum dos $total itens foi marcado."
            else -> "Outros $total item(ns) do roteiro não foram marcados."
        }
    }

    /** Descrição da coordenada com ponto decimal (Locale.US, determinística). */
    fun coordenada(lat: Double, lon: Double): String =
        if (lat == 0.0 && lon == 0.0) "sem coordenada GNSS"
        else "coordenada %.6f, %.6f".format(Locale.US, lat, lon)
}
