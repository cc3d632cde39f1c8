package br.com.ixvilix.pericia.ferramentas

/**
 * Private to this file, so only code in this file can build it.
 */
private class Pagina(val icone: IconeGaveta, val titulo: String, val texto: String)
