/*
 * A private zero-argument function object; invoking it calls alternarPontoComFoto on the receiver
 * cast to CapturaViewModel.
 */
package br.com.ixvilix.pericia.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class AlternarPontoComFotoRefDois(receiver: Any) :
    FunctionReferenceImpl(0, receiver, CapturaViewModel::class.java, "alternarPontoComFoto", "alternarPontoComFoto()V", 0),
    () -> Unit { override fun invoke() = (receiver as CapturaViewModel).alternarPontoComFoto() }
