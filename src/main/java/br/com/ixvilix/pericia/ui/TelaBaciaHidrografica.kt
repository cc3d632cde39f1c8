/*
 * Shows which hydrographic district contains the current position, with a link to its committee
 * page. The view model does the lookup and exposes three flows: the position, the result and a
 * busy flag. The screen starts lookups by handing AoAndar a callback, and also through a manual
 * button. Rendering follows a fixed priority: busy, result found, no result despite a fix, and no
 * fix.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Abre [url] no app que a receber; sem app que abra, não faz nada. */
fun abrirLink(ctx: Context, url: String) {
    // The NEW_TASK flag lets this start from a non-Activity context. runCatching discards any
    // exception thrown by startActivity, not only the case where no app can open the link.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** A bacia (circunscrição hidrográfica) da posição atual, com o link do comitê no IGAM. */
@Composable
fun TelaBaciaHidrografica(vm: CapturaViewModel, voltar: () -> Unit) {
    val contexto = LocalContext.current
    val posicao by vm.estadoCampo.posicao.collectAsState()
    val bacia by vm.bacia.collectAsState()
    val consultando by vm.consultandoBacia.collectAsState()
    AoAndar(vm) { lat, lon -> vm.consultarBaciaHidrografica(lat, lon) }

    Column(Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Cabecalho("Bacia hidrográfica", voltar)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Rotulo("POSIÇÃO")
            Mono(
                if (posicao.temPosicao) String.format(Locale.US, "%.6f, %.6f", posicao.lat, posicao.lon)
                else "Aguardando o GPS…",
            )
            Rotulo("CIRCUNSCRIÇÃO HIDROGRÁFICA (IGAM)")
            val b = bacia
            // The busy check comes first, so a previous result is hidden while a new lookup runs.
            when {
                consultando -> Text("Consultando a camada de CHs do IDE-Sisema…", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
                b != null -> {
                    Text(b.sigla, color = Cores.bomClaro, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // Shows the text after the first ": " (for example "AB1: Nome" gives "Nome").
                    // Without that separator, substringAfter returns the whole name. If nothing
                    // follows the separator, ifBlank falls back to the full name.
                    Text(b.nome.substringAfter(": ").ifBlank { b.nome }, color = Cores.texto, fontSize = Tipos.corpo)
                    Text(
                        "contato oficial do comitê (IGAM) ↗",
                        Modifier.clickable { abrirLink(contexto, "https://comites.igam.mg.gov.br/${b.sigla.lowercase()}") },
                        color = Cores.bomClaro, fontSize = 13.sp,
                    )
                }
                // This branch is reached when there is a fix, no lookup is running and there is no
                // result, so it covers both a point outside every district and a failed request.
                posicao.temPosicao -> Text("Fora de qualquer CH mapeada, ou sem resposta do servidor.", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
                else -> Text("A bacia é consultada quando houver posição.", color = Cores.textoFraco, fontSize = Tipos.corpoPequeno)
            }
            // The button is hidden while a lookup runs, so this button cannot launch overlapping
            // requests. The !! operators rely on temPosicao meaning that lat and lon are set.
            if (posicao.temPosicao && !consultando) {
                BotaoLargo("Consultar de novo", secundario = true) { vm.consultarBaciaHidrografica(posicao.lat!!, posicao.lon!!) }
            }
        }
    }
}
