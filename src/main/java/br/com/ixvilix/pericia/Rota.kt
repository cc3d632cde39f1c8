package br.com.ixvilix.pericia

/**
 * Private, so only code in this file can name these routes.
 */
private enum class Rota {
    INICIO, CAMERA, SESSOES, DETALHE, FERRAMENTA,
}
