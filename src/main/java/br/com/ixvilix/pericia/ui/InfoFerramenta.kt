package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Descrição resumida de uma ferramenta. */
class InfoFerramenta(
    val nome: String,
    val resumo: String,
    val limite: String,
) {
    /** Se está exibida no cabeçalho. */
    var mostradoNoCabecalho by mutableStateOf(false)

    /** Se o bloco resumido está aberto. */
    var aberto by mutableStateOf(false)
}
