/*
 * Lists catalogue topics, each pairing a title with tool ids and ficha keys. Every id in atalhos
 * matches a Ferramenta.id in Registro.todas, so Registro.porId resolves them all, and each list
 * keeps the order written here.
 */
package br.com.ixvilix.pericia.ferramentas

/**
 * Temas do catálogo. Cada um aponta para os atalhos e as fichas que interessam
 * àquela atividade.
 */
enum class Tema(
    val titulo: String,
    val atalhos: List<String>,
    val fichas: List<String>,
) {
    /**
     * A ficha key may repeat across topics: agropecuaria appears in FLORA and RURAL, and generica
     * in four topics.
     */
    FLORA("Flora", listOf("identificar_planta", "inventario_florestal", "corte_arvore_isolada"),
        listOf("agropecuaria", "dn217-g-01-03-1")),
    AGUA("Recursos hídricos", listOf("recursos_hidricos", "poco_captacao", "vazao_flutuador"),
        listOf("dn217-e-03-06-9", "generica")),
    MINERACAO("Mineração", listOf("atitude_plano", "clinometro"),
        listOf("mineracao", "dn217-a-02-07-0", "dn217-a-03-01-8")),
    RURAL("Imóvel rural", listOf("app_reserva_legal", "medicao"),
        listOf("agropecuaria", "dn217-g-02-07-0")),
    LICENCIAMENTO("Licenciamento", listOf("enquadramento", "condicionantes", "prazo_renovacao"),
        listOf("generica", "industria", "infraestrutura")),
    FISCALIZACAO("Fiscalização", listOf("conferidor_prova", "relatorio_ponto"),
        listOf("generica")),
    PESQUISA("Pesquisa", listOf("coordenada", "pontos_salvos", "historico_leituras"),
        listOf("generica")),
}
