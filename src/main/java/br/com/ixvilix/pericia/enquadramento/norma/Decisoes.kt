package br.com.ixvilix.pericia.enquadramento.norma

/** Consulta pública de decisões de licenciamento do SISEMA. */
object Decisoes {
    private const val CONSULTA = "https://sistemas.meioambiente.mg.gov.br/licenciamento/site/consulta-licenca"

    /** A consulta, com o código da atividade como filtro. */
    fun porAtividade(codigo: String): String = "$CONSULTA?codigo=" + java.net.URLEncoder.encode(codigo, "UTF-8")
}
