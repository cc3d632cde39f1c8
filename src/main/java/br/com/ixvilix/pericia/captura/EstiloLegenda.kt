package br.com.ixvilix.pericia.captura

import android.graphics.Color

/** Estilo da legenda: o fundo e a cor dele (a cor da letra sai de [CoresFundo.corTexto]). */
data class EstiloLegenda(
    val fundo: FundoLegenda = FundoLegenda.FAIXA,
    val corFundo: Int = Color.BLACK,
)
