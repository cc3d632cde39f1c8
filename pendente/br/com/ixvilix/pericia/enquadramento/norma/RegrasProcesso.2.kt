package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import br.com.ixvilix.pericia.enquadramento.norma.RegrasProcesso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<RegrasProcesso?>.regrasProcesso(
    context: Context,
) {
    // The asset is read on Dispatchers.IO. Any read or parse failure arrives here as null.
    val regras = withContext(Dispatchers.IO) { lerRegrasProcesso(context) }
    this.value = regras
}
