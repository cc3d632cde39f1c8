package br.com.ixvilix.pericia.captura

import android.graphics.Color

/**
 * Estilo da marca d'água: [tamanho] = lado maior da marca como fração da largura da foto;
 * [x]/[y] = centro da marca em fração da foto, quando o usuário a arrastou (null = vale a
 * [PosicaoMarca] escolhida).
 */
data class EstiloMarcaDagua(
    val tamanho: Float = 0.18f,
    val fundo: FundoMarcaDagua = FundoMarcaDagua.NENHUM,
    val corFundo: Int = Color.WHITE,
    val x: Float? = null,
    val y: Float? = null,
)
