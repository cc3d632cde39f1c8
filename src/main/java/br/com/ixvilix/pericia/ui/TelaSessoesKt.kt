package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.dados.Foto

// Reads and writes the photo chosen for linking in the loose photos screen.

private fun lerFotoParaVincular(fotoParaVincular: MutableState<Foto?>): Foto? = fotoParaVincular.value

/**
 * Passing null clears the chosen photo.
 */
private fun gravarFotoParaVincular(fotoParaVincular: MutableState<Foto?>, foto: Foto?) {
    // Assigning the state value makes Compose recompose whatever reads it.
    fotoParaVincular.value = foto
}
