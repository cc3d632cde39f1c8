package br.com.ixvilix.pericia.ferramentas

/** Um slide da apresentação ([TelaApresentacao]): ícone, título e texto. */
internal class Pagina(val icone: IconeGaveta, val titulo: String, val texto: String)
