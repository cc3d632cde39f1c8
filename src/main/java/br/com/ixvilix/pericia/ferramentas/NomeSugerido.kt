package br.com.ixvilix.pericia.ferramentas

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sugere o nome do próximo ponto, para acelerar o registro em campo. */
object NomeSugerido {

    /**
     * Próximo nome de uma sequência numerada. A partir dos nomes já usados, acha o
     * maior número de um padrão ("Ponto 01", "Ponto 02"...) e devolve o seguinte,
     * com o zero à esquerda. Quem não segue o padrão é ignorado.
     * Ex.: ["Ponto 01","Ponto 04"] com "Ponto" -> "Ponto 05".
     */
    fun proximo(prefixo: String, existentes: Collection<String>): String {
        // The prefix is escaped so its characters match literally, and case is ignored. Leading
        // zeros are skipped, and \b makes "Ponto 3a" not count.
        val padrao = Regex("^" + Regex.escape(prefixo) + "\\s*0*(\\d+)\\b.*$", RegexOption.IGNORE_CASE)
        val numeros = existentes
            .mapNotNull { padrao.find(it.trim())?.groupValues?.get(1)?.toIntOrNull() }
        // With no match this gives 1, so "Ponto 01". From 100 on there is no padding to do.
        val proximo = (numeros.maxOrNull() ?: 0) + 1
        return "$prefixo ${proximo.toString().padStart(2, '0')}"
    }

    /**
     * Sugestão no formato "Vistoria dd/MM", enriquecida com o município quando
     * houver.
     */
    fun vistoria(instante: Long = System.currentTimeMillis(), municipio: String? = null): String {
        val data = SimpleDateFormat("dd/MM", Locale("pt", "BR")).format(Date(instante))
        // A blank municipality is dropped, leaving only the date part with no trailing separator.
        return listOfNotNull("Vistoria $data", municipio?.takeIf { it.isNotBlank() })
            .joinToString(" · ")
    }
}
