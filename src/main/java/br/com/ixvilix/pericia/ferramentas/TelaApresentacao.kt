/*
 * Runs a first-use flow with three stages: a sequence of slides, a profile choice (QUEM) and a
 * mode-and-personalization choice (COMO). All progress lives in saveable local state. `indice`
 * walks the slides and then rests at `paginas.size` for the profile step, and `etapaModo` switches
 * to the last step. Both the "Pular" link and the bottom button advance that state. `concluir`
 * resolves the chosen mode and themes and hands them to `aoConcluir`. The tip-of-the-day switch is
 * the one exception: it writes to SharedPreferences as soon as it is tapped.
 */
package br.com.ixvilix.pericia.ferramentas

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.ui.Cores
import br.com.ixvilix.pericia.ui.Tipos

/**
 * Apresentação e escolha de perfil/modo no primeiro uso — e, com [soPerfil],
 * a mesma escolha reaberta depois, já sem os slides. Depois dos slides vêm
 * dois passos: QUEM você é (organiza a tela inicial) e COMO prefere ver o
 * app, junto com a personalização de temas e da dica do dia.
 */
@Composable
fun TelaApresentacao(
    perfilAtual: Perfil?,
    soPerfil: Boolean = false,
    modoAtual: Modo? = null,
    personalizacaoAtual: Personalizacao = Personalizacao(),
    aoConcluir: (Perfil?, Modo, Personalizacao) -> Unit
) {
    // The slide count drives all the step arithmetic. With these 4 pages, indices 0 to 3 are
    // slides, index 4 is the profile step, and the indicator draws 4 + 2 = 6 dots.
    val paginas = listOf(
        Pagina(
            IconeGaveta.CAMERA,
            "Foto que vale como prova",
            "Cada foto sai com coordenada, direção e um selo que mostra se o arquivo foi alterado."
        ),
        Pagina(
            IconeGaveta.RELATORIO,
            "O PDF vira mapa",
            "Abra um parecer, laudo ou memorial em PDF: as coordenadas viram pontos e polígonos no mapa, e as condicionantes, prazos."
        ),
        Pagina(
            IconeGaveta.CLINOMETRO,
            "Declividade e APP",
            "Encoste o celular na encosta: o clinômetro mede a inclinação e mostra quando passa de 45°, APP pelo Código Florestal (Lei 12.651/2012, art. 4º, V)."
        ),
        Pagina(
            IconeGaveta.MAPA,
            "Mapa e norma na mão",
            "Veja as restrições do local e simule o enquadramento da DN 217, mesmo sem internet."
        )
    )
    // Com soPerfil a tela já começa na escolha de perfil, depois dos slides.
    var indice by rememberSaveable { mutableStateOf(if (soPerfil) paginas.size else 0) }
    // May stay null if the user skips the profile step. The null is passed through to `aoConcluir`
    // as is.
    var escolhido by rememberSaveable { mutableStateOf(perfilAtual) }
    var etapaModo by rememberSaveable { mutableStateOf(false) }
    // Starts as `modoAtual`, so it is null on first use. It is filled with the profile's
    // suggestion only while still null, when the flow enters the COMO step.
    var modo by rememberSaveable { mutableStateOf(modoAtual) }
    // Themes are held as enum names rather than `Tema` values. `concluir` maps them back.
    var temas by rememberSaveable { mutableStateOf(personalizacaoAtual.temas.map { it.name }.toSet()) }

    // Resolves the mode in order: an explicit pick, then the chosen profile's `modoSugerido`, then
    // `Modo.COMPLETO`. With no profile and no pick the result is COMPLETO. Theme names that match
    // no `Tema` entry are dropped by `mapNotNull`, so the resulting `Personalizacao` only holds
    // valid entries.
    fun concluir() {
        aoConcluir(
            escolhido,
            modo ?: escolhido?.modoSugerido ?: Modo.COMPLETO,
            Personalizacao(temas.mapNotNull { nome -> Tema.entries.firstOrNull { it.name == nome } }.toSet())
        )
    }

    // Safe-drawing insets are applied before the 24/16 dp padding, so the content padding sits
    // inside the system bars rather than under them.
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(
            WindowInsets.safeDrawing
        ).padding(horizontal = 24.dp, vertical = 16.dp)
    ) {
        // Indicadores de página + pular.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Giving the dot row weight 1 pushes "Pular" to the far right edge.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The COMO step has no index of its own: it is shown as position `paginas.size +
                // 1`, while the profile step reuses `indice == paginas.size`.
                val atual = if (etapaModo) paginas.size + 1 else indice
                // Dot `i` is widened to 22 dp when it is the current step and coloured when it is
                // at or before it. For example, on the profile step (atual = 4), dots 0 to 4 are
                // coloured, dot 4 is wide and dot 5 stays neutral.
                repeat(paginas.size + 2) { i -> // slides + QUEM + COMO
                    Box(
                        Modifier.height(6.dp)
                            .width(if (i == atual) 22.dp else 6.dp)
                            .background(
                                if (i <= atual) Cores.bomClaro else Cores.neutro,
                                RoundedCornerShape(3.dp)
                            )
                    )
                }
            }
            Text(
                "Pular",
                color = Cores.textoFraco,
                fontSize = Tipos.corpo,
                modifier = Modifier.clickable {
                    // Pular anda um passo: dos slides para a escolha de
                    // perfil, dela para a de modo, e da última conclui.
                    when {
                        // From any slide, this jumps straight to the profile step rather than to
                        // the next slide.
                        indice < paginas.size -> {
                            indice = paginas.size
                        }
                        !etapaModo -> {
                            // Leaving a mode set earlier (such as `modoAtual` when reopened)
                            // untouched, so the profile suggestion only fills an empty choice.
                            if (modo == null) modo = escolhido?.modoSugerido
                            etapaModo = true
                        }
                        else -> concluir()
                    }
                }.padding(8.dp)
            )
        }

        // The slide test comes first. This works because `etapaModo` only becomes true once
        // `indice` has already reached `paginas.size`.
        if (indice < paginas.size) {
            // Slide de apresentação.
            val pagina = paginas[indice]
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Two concentric circles: a 168 dp translucent halo around a 112 dp solid disc
                // holding the white icon.
                Box(
                    Modifier.size(168.dp).background(Cores.bom.copy(alpha = 0.22f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier.size(112.dp).background(Cores.bom, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        DesenharIcone(pagina.icone, Color.White, 60.dp)
                    }
                }
                Spacer(Modifier.height(36.dp))
                Text(
                    pagina.titulo,
                    color = Cores.texto,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 31.sp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    pagina.texto,
                    color = Cores.textoFraco,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp
                )
            }
            // On the last slide this moves `indice` to `paginas.size`, which switches the screen
            // to the profile step.
            BotaoCheio("Continuar") { indice++ }
        } else if (etapaModo) {
            // ── Tela COMO: modo de ver o app e personalização. ──
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(20.dp))
                Text(
                    "Deixe o app com a sua cara",
                    color = Cores.texto,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 31.sp
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Tudo opcional e só no seu celular. Dá para mudar " +
                        "depois em Mais.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.corpoPequeno,
                    lineHeight = 21.sp
                )
                Spacer(Modifier.height(14.dp))
                Spacer(Modifier.height(16.dp))
                Text("Com o que você mais trabalha?", color = Cores.texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Marque quantos quiser. Os atalhos, as " +
                        "fichas sugeridas e a dica do dia seguem a sua escolha.",
                    color = Cores.textoFraco, fontSize = Tipos.explicativo
                )
                // The themes are laid out in rows of two via `chunked(2)`. Five themes, for
                // example, give rows of 2, 2 and 1.
                Spacer(Modifier.height(8.dp))
                // Grade de duas colunas.
                Tema.entries.chunked(2).forEach { linha ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        linha.forEach { tema ->
                            val sel = tema.name in temas
                            // `sel` is read at composition time. The click therefore removes or
                            // adds the name based on what was shown, and assigning a new set
                            // triggers recomposition.
                            Text(
                                (if (sel) "✓ " else "") + tema.titulo,
                                modifier = Modifier.weight(1f)
                                    .background(
                                        if (sel) Cores.bom else Cores.superficie,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .clickable { temas = if (sel) temas - tema.name else temas + tema.name }
                                    .padding(horizontal = 8.dp, vertical = 12.dp),
                                color = if (sel) Color.White else Cores.texto,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        // Pads an odd last row with an empty weighted slot, so the single tile
                        // keeps half width instead of stretching across.
                        if (linha.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                // Liga/desliga a dica do dia na tela inicial.
                val context = LocalContext.current
                // `remember` keeps the same preferences handle across recompositions instead of
                // fetching it each time.
                val prefs = remember { context.getSharedPreferences("pericia_prefs", Context.MODE_PRIVATE) }
                // The stored flag is the negation ("desligadas"), so a missing key (default false)
                // means tips are on.
                var dicas by rememberSaveable { mutableStateOf(!prefs.getBoolean("dicas_desligadas", false)) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp).clickable {
                        // Flips the local state first and then persists its negation with
                        // `apply()`. The write happens immediately, independent of `concluir`, so
                        // it sticks even if the flow is never finished.
                        dicas = !dicas
                        prefs.edit().putBoolean("dicas_desligadas", !dicas).apply()
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Dica do dia na tela inicial", color = Cores.texto, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text(if (dicas) "ligada" else "desligada", color = if (dicas) Cores.bomClaro else Cores.textoFraco, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Como prefere ver o app?",
                    color = Cores.texto,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One selectable card per `Modo` entry, sharing the row equally. Selection
                    // only updates `modo`, and the final value is read by `concluir`.
                    Modo.entries.forEach { m ->
                        val sel = m == modo
                        Column(
                            Modifier.weight(1f)
                                .background(
                                    if (sel) Cores.bom.copy(alpha = 0.22f) else Cores.superficie,
                                    RoundedCornerShape(14.dp)
                                )
                                .border(
                                    2.dp,
                                    if (sel) Cores.bomClaro else Color.Transparent,
                                    RoundedCornerShape(14.dp)
                                )
                                .clickable { modo = m }
                                .padding(12.dp)
                        ) {
                            Text(
                                m.titulo,
                                color = Cores.texto,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(m.descricao, color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp)
                            // The hint follows the currently chosen profile, so it marks the
                            // suggestion even when the user has selected a different mode.
                            if (escolhido?.modoSugerido == m) {
                                Text(
                                    "sugerido para você",
                                    color = Cores.bomClaro,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // Finishes the flow with the current selections. The mode fallback in `concluir` still
            // applies if `modo` is null.
            BotaoCheio("Começar") { concluir() }
        } else {
            // ── Tela QUEM: os papéis que viram a tela inicial. ──
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(20.dp))
                Text(
                    "Como você vai usar o app?",
                    color = Cores.texto,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 31.sp
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Isso só organiza os atalhos da tela inicial. Todas " +
                        "as ferramentas continuam disponíveis e dá para " +
                        "mudar depois em Mais.",
                    color = Cores.textoFraco,
                    fontSize = Tipos.corpoPequeno,
                    lineHeight = 21.sp
                )
                Spacer(Modifier.height(18.dp))
                // One row per `Perfil` entry. Tapping a row only sets `escolhido`, and moving on
                // happens through the button below.
                Perfil.entries.forEach { perfil ->
                    val sel = perfil == escolhido
                    // The 5 dp vertical padding comes before the background and click, so the gap
                    // between rows is neither coloured nor tappable. The later padding is inside
                    // the tappable area.
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(vertical = 5.dp)
                            .background(
                                if (sel) Cores.bom.copy(alpha = 0.22f) else Cores.superficie,
                                RoundedCornerShape(14.dp)
                            )
                            .border(
                                2.dp,
                                if (sel) Cores.bomClaro else Color.Transparent,
                                RoundedCornerShape(14.dp)
                            )
                            // Clique em toda a linha.
                            .clickable { escolhido = perfil }
                            .heightIn(min = 72.dp)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon circle turns from neutral to the accent colour when this
                        // profile is selected.
                        Box(
                            Modifier.size(44.dp)
                                .background(
                                    if (sel) Cores.bom else Cores.neutro,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            DesenharIcone(perfil.icone, Color.White, 24.dp)
                        }
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                perfil.titulo,
                                color = Cores.texto,
                                fontSize = 16.5.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                perfil.descricao,
                                color = Cores.textoFraco,
                                fontSize = Tipos.explicativo,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // Sem perfil escolhido ainda, o botão diz que segue sem escolher.
            BotaoCheio(
                if (escolhido != null) "Continuar" else "Continuar sem escolher"
            ) {
                // The same rule as "Pular" on this step: pre-select the profile's suggested mode
                // only if no mode is set yet. With no profile chosen, `modo` stays null.
                if (modo == null) modo = escolhido?.modoSugerido
                etapaModo = true
            }
        }
    }
}

/**
 * A full-width bottom button. When `habilitado` is false it switches to the surface colour with
 * faded text and ignores taps through `clickable(enabled = ...)`.
 */
@Composable
private fun BotaoCheio(rotulo: String, habilitado: Boolean = true, aoTocar: () -> Unit) {
    // Click is applied after the background, and the 12 dp top padding comes first, so the space
    // above the button is not tappable.
    Box(
        Modifier.fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(min = 56.dp)
            .background(
                if (habilitado) Cores.bom else Cores.superficie,
                RoundedCornerShape(16.dp)
            )
            .clickable(enabled = habilitado, onClick = aoTocar),
        contentAlignment = Alignment.Center
    ) {
        Text(
            rotulo,
            color = if (habilitado) Color.White else Cores.textoFraco,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
