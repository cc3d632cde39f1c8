/*
 * Binds one occurrence to the view model's compartilharOcorrencia call so it can run later with no
 * arguments.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.OcorrenciaAmbiental

internal class CompartilharOcorrenciaAction(private val vm: CapturaViewModel, private val o: OcorrenciaAmbiental) : () -> Unit {
    override fun invoke() { vm.compartilharOcorrencia(o) }
}
