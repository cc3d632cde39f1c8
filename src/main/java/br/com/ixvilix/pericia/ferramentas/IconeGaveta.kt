/*
 * Enumerates the app's own icon set. Types such as Perfil and Pagina pick an icon by constant, so
 * renaming or removing a constant breaks those references.
 */
package br.com.ixvilix.pericia.ferramentas

/** Conjunto de ícones próprio do app. */
enum class IconeGaveta {
    CAMERA, PASTA, BUSSOLA, CLINOMETRO, REGUA, ALVO,
    ENQUADRAMENTO, CAMADAS, CALENDARIO, BACIA,
    ALTURA, PINO, MOEDA, CARTEIRA, ALERTA, AGUA, RELATORIO, CHECKLIST,
    SINO, CONVERSOR, FOLHA, ESCUDO,
    SOM, VIBRACAO, QR,
    ENGRENAGEM, CALCULADORA, NIVEL, FERRAMENTAS, REGUA_TELA, TRENA,
    HISTORICO, ARVORE, CORTE_ARVORE, MAPA, GABARITO, PASSOS,
    CASA, MAIS, INFO, LUPA, LAMPADA, PERFIL, LINK, POLIGONO, IMPORTAR, DOCUMENTO, AVE
}
