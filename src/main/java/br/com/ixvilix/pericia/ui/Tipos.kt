package br.com.ixvilix.pericia.ui

import androidx.compose.ui.unit.sp

object Tipos {
    val rotulo = 12.5.sp       // texto auxiliar/metadado
    /**
     * Unlike the others this is a plain Int, so callers must convert it, e.g. Tipos.mono.sp.
     */
    val mono = 13              // tamanho (sp) do texto monoespaçado
    val corpo = 16.sp          // corpo de parágrafo
    val corpoPequeno = 14.5.sp // legenda/observação de apoio
    val explicativo = 13.5.sp  // texto explicativo curto
    val detalhe = 13.sp        // linha de detalhe dentro de cartão
}
