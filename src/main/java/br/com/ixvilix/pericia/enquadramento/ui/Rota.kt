/*
 * Names the fixed navigation destinations, from INICIO through CHECKLIST, as internal constants.
 */
package br.com.ixvilix.pericia.enquadramento.ui

/** Rotas da navegação. */
internal enum class Rota {
    INICIO,
    ATIVIDADE,
    PORTE,
    LOCACIONAL,
    RESULTADO,
    DISPENSA,
    NORMA,
    CHECKLIST,
}
