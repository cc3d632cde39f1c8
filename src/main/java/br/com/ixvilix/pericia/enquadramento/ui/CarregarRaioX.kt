package br.com.ixvilix.pericia.enquadramento.ui

import android.content.Context
import br.com.ixvilix.pericia.enquadramento.norma.RaioX

/**
 * Any failure opening or parsing the asset yields null instead of throwing.
 */
private suspend fun carregarRaioX(contexto: Context): RaioX? = try {
    val json = contexto.assets.open("norma/raio_x.json")
        .bufferedReader()
        .use { it.readText() }
    RaioX.ler(json)
} catch (e: Throwable) {
    null
}
