package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.RegistroFicha

/** Entrega a ficha carregada ao callback [aoCarregar]. */
internal fun carregarChecklist(aoCarregar: (RegistroFicha) -> Unit, ficha: RegistroFicha) = aoCarregar(ficha)
