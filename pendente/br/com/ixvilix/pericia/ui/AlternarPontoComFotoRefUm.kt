/*
 * Wraps a receiver as a () -> Unit that calls CapturaViewModel.alternarPontoComFoto, with its name
 * and signature recorded.
 */
package br.com.ixvilix.pericia.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class AlternarPontoComFotoRefUm(receiver: Any) :
    FunctionReferenceImpl(0, receiver, CapturaViewModel::class.java, "alternarPontoComFoto", "alternarPontoComFoto()V", 0),
    () -> Unit { override fun invoke() = (receiver as CapturaViewModel).alternarPontoComFoto() }
