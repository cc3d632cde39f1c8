package br.com.ixvilix.pericia.enquadramento.norma

import android.content.Context

import br.com.ixvilix.pericia.enquadramento.norma.RegrasProcesso

// Reads the process rules from the bundled asset; null when reading or parsing fails.
internal fun carregarRegrasProcesso(context: Context): RegrasProcesso? = runCatching {
    val json =
        context.assets
            .open("norma/regras_processo.json")
            .bufferedReader()
            .use { it.readText() }
    // runCatching also catches parse failures, so callers get null rather than an exception.
    RegrasProcesso.ler(json)
}.getOrNull()
