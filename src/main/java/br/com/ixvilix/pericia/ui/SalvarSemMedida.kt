/*
 * A no-argument callback that drops one measurement from the list and persists the remainder
 * through salvar.
 */
package br.com.ixvilix.pericia.ui

import androidx.compose.runtime.MutableState
import br.com.ixvilix.pericia.geo.AtitudePlano
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SalvarSemMedida(
    private val medidas: MutableState<List<AtitudePlano.Medida>>,
    private val medida: AtitudePlano.Medida,
    private val escopo: CoroutineScope,
    private val arquivo: File,
    private val vm: CapturaViewModel,
) : () -> Unit {
    override fun invoke() {
        // Uses identity (!==), so equal-valued duplicates survive; only this exact instance is
        // removed.
        val lista = medidas.value.filter { it !== medida }
        salvar(escopo, medidas, arquivo, lista, vm)
    }
}
