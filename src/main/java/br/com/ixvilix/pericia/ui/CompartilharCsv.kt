package br.com.ixvilix.pericia.ui

import android.content.Context
import br.com.ixvilix.pericia.exportacao.Exportador
import br.com.ixvilix.pericia.florestal.SessaoInventario
import java.io.File

/** Compartilha o CSV do inventário da sessão aberta (via [Exportador]). */
internal fun compartilharCsv(contexto: Context, arquivo: File, sessao: SessaoInventario) =
    Exportador.compartilhar(contexto, listOf(arquivo), "Inventário florestal — ${sessao.nome}")
