/*
 * Builds a Compose screen that collects up to PlantNet.MAX_FOTOS photos of one plant, each tagged
 * with an organ, and sends them with a locally stored key to the Pl@ntNet service. Each returned
 * candidate is then checked against a FloraProtegida base that is loaded in the background, and
 * the screen shows badges for its status. All screen state lives in MutableState objects and a
 * snapshot list created inside TelaIdentificarPlanta. Top-level callbacks such as aoEscolherFotos,
 * aoEnviar and aoSalvarChave receive those objects and write them, launching coroutines on the
 * screen's scope for IO work. Adding, removing or retagging a photo clears the current result, so
 * a shown result always belongs to the photos on screen. A separate offline lookup checks a typed
 * scientific name against the same base.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.FloraProtegida
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela "Identificar planta": identificação de espécie por foto via Pl@ntNet,
 * com a situação de ameaça conferida pelo nome retornado na base
 * [FloraProtegida] guardada no aparelho.
 *
 * É apoio, não prova: o resultado do Pl@ntNet é tratado como pista.
 */
@Composable
fun TelaIdentificarPlanta(voltar: () -> Unit) {
    // The context is used to read the stored key, locate the cache folder, load the base and start
    // the link and share intents.
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()

    // The base starts as null, so candidate cards, the share button and the offline lookup stay
    // hidden until loading ends. If carregarBase returns null, they stay hidden.
    val baseFlora = produceState<FloraProtegida.Base?>(null) {
        // Carrega a base fora da thread principal.
        value = kotlinx.coroutines.withContext(Dispatchers.IO) {
            carregarBase(context)
        }
    }

    // The key is read from storage only once, when the screen is first composed. After that it
    // changes only through aoSalvarChave. These states are kept as MutableState objects instead of
    // delegates only, so they can be handed to the top-level callbacks that write them.
    val chaveEstado = remember { mutableStateOf(PlantNet.chave(context)) }
    val chave by chaveEstado
    // The screen opens in editing mode only when no key is stored yet.
    val editandoChaveEstado = remember { mutableStateOf(chave.isBlank()) }
    var editandoChave by editandoChaveEstado

    // Each entry pairs a cached copy of a photo with the organ tag sent for it. The list index is
    // what removal and organ changes use to find an entry.
    val fotos = remember { mutableStateListOf<Pair<File, PlantNet.Orgao>>() }
    var capturando by remember { mutableStateOf(false) }
    val enviandoEstado = remember { mutableStateOf(false) }
    val enviando by enviandoEstado
    val resultadoEstado = remember { mutableStateOf<PlantNet.Resultado?>(null) }
    var resultado by resultadoEstado
    val erroEstado = remember { mutableStateOf<String?>(null) }
    val erro by erroEstado

    // The camera and the gallery copies share this one cache subfolder. It is remembered, so
    // mkdirs runs once per time the screen enters the composition.
    val pasta = remember {
        File(context.cacheDir, "identificar_planta").apply { mkdirs() }
    }

    // Galeria: várias fotos de uma vez.
    val selecionar = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> aoEscolherFotos(escopo, fotos, context, pasta, resultadoEstado, uris) }

    // Câmera: captura dentro da própria tela.
    if (capturando) {
        // While capturing, the camera view replaces the whole screen. A captured file is added
        // with the AUTO organ, and the stale result is cleared.
        CapturaFotoMinima(
            rotulo = "planta",
            aoCapturar = { f ->
                fotos.add(f to PlantNet.Orgao.AUTO)
                resultado = null
                capturando = false
            },
            aoFechar = { capturando = false },
            pastaSessao = pasta,
        )
        // The early return emits nothing else in this pass. Once capturando turns false, the next
        // recomposition draws the full screen again.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Identificar planta", voltar)

        // weight(1f) gives the scrolling column the height left under the header, so long content
        // scrolls instead of pushing past the screen.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            PassosIlustrados()

            // 1) Fotos
            Rotulo("1. FOTOS DA MESMA PLANTA (ATÉ 5)")
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The photo hint shows only while the list is empty.
                if (fotos.isEmpty()) {
                    Text(
                        "Folha, flor e fruto são o que mais ajudam. Uma foto por " +
                            "órgão, de perto e com fundo limpo, vale mais que a árvore inteira de longe.",
                        color = Cores.textoFraco,
                        fontSize = Tipos.explicativo,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // Each card captures its index i. After a removeAt, the list recomposes and the
                // later cards get their new, shifted indices.
                fotos.forEachIndexed { i, (file, orgao) ->
                    FotoComOrgao(
                        file,
                        orgao,
                        aoMudar = { novo -> aoSelecionarOrgao(fotos, i, file, resultadoEstado, novo) },
                        aoRemover = {
                            fotos.removeAt(i)
                            resultado = null
                        },
                    )
                }
                // Both add buttons disappear once the list reaches PlantNet.MAX_FOTOS. For the
                // gallery, copiarNovas also trims the picked items to the free slots.
                if (fotos.size < PlantNet.MAX_FOTOS) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // This button is styled as primary only until the first photo exists.
                        // After that neither add button stands out.
                        BotaoLargo(
                            "Tirar foto",
                            primario = fotos.isEmpty(),
                            onClick = { capturando = true },
                            modifier = Modifier.weight(1f),
                        )
                        // The picker is filtered to image MIME types. Its result goes to
                        // aoEscolherFotos, which copies the files off the main thread.
                        BotaoLargo(
                            "Da galeria",
                            onClick = { selecionar.launch(arrayOf("image/*")) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // 2) Chave do Pl@ntNet
            Rotulo("2. SUA CHAVE DO PL@NTNET (GRÁTIS)")
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The input field shows while editing or whenever the key is blank. The masked
                // card appears only for a saved, non-blank key.
                if (editandoChave || chave.isBlank()) {
                    CampoChave(
                        atual = chave,
                        aoSalvar = { texto -> aoSalvarChave(context, chaveEstado, editandoChaveEstado, texto) },
                    )
                } else {
                    CartaoPainel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("✓", color = Cores.bomClaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Chave salva neste aparelho", color = Cores.texto, fontSize = Tipos.corpoPequeno)
                                // Only the last four characters are shown. A shorter key is shown
                                // whole after the bullets, because takeLast returns the entire
                                // string: "abc" gives "••••abc".
                                Mono(
                                    "••••" + chave.takeLast(4),
                                    color = Cores.textoFraco,
                                    tamanho = 12,
                                )
                            }
                            // Switching to edit mode reopens CampoChave, which starts with the
                            // current key as its text.
                            AcaoTexto("trocar") { editandoChave = true }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // 3) Ação
            Column(Modifier.padding(horizontal = 16.dp)) {
                // Sending needs at least one photo and a non-blank key, and no request in flight.
                // The last condition keeps a second tap from starting a parallel request.
                val podeEnviar = fotos.isNotEmpty() && chave.isNotBlank() && !enviando
                // coerceAtLeast(1) keeps the label at "1 foto" even with no photos. The plural "s"
                // is added only above one, so 3 photos read "envia 3 fotos".
                BotaoLargo(
                    if (enviando) "Identificando…"
                    else "Identificar (envia ${fotos.size.coerceAtLeast(1)} foto" +
                        "${if (fotos.size > 1) "s" else ""} ao Pl@ntNet)",
                    primario = true,
                    enabled = podeEnviar,
                    onClick = { aoEnviar(escopo, enviandoEstado, erroEstado, resultadoEstado, fotos, chaveEstado) },
                )
                // This explains why the button is disabled, checking the missing photos before the
                // missing key.
                if (!podeEnviar && !enviando) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        when {
                            fotos.isEmpty() -> "Tire ou escolha ao menos uma foto."
                            chave.isBlank() -> "Cole a sua chave do Pl@ntNet acima."
                            else -> ""
                        },
                        color = Cores.textoFraco,
                        fontSize = Tipos.detalhe,
                    )
                }
                if (enviando) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Cores.bomClaro,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Enviando cópia reduzida, sem GPS…",
                            color = Cores.textoFraco,
                            fontSize = Tipos.detalhe,
                        )
                    }
                }
                // The error stays visible until aoEnviar clears it at the next send.
                erro?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Cores.alertaClaro, fontSize = Tipos.explicativo, lineHeight = 18.sp)
                }
            }

            // 4) Resultado
            val res = resultado
            // The result section appears only after a successful response. Any change to the
            // photos sets the result back to null and hides it.
            if (res != null) {
                Rotulo("RESULTADO DO PL@NTNET")
                Column(Modifier.padding(horizontal = 16.dp)) {
                    if (res.candidatos.isEmpty()) {
                        CartaoPainel {
                            Text(
                                "Nenhuma espécie reconhecida.",
                                color = Cores.textoFraco,
                                fontSize = Tipos.explicativo,
                            )
                        }
                    } else {
                        // The first candidate counts as the top match. Below 0.5 a warning shows
                        // its score through pct, so 0.42 shows as "42%".
                        if (res.candidatos.first().score < 0.5) {
                            CartaoPainel(Modifier.padding(bottom = 8.dp)) {
                                Text(
                                    "⚠ Confiança baixa (${pct(res.candidatos.first().score)}). " +
                                        "Trate como pista, não como identificação: " +
                                        "mais fotos (flor, fruto) ou um especialista confirmam.",
                                    color = Cores.atencaoClaro,
                                    fontSize = Tipos.explicativo,
                                    lineHeight = 18.sp,
                                )
                            }
                        }
                        // Candidate cards and the share button need the base, because each
                        // candidate is checked with FloraProtegida.consultar. While the base is
                        // null, only the low-confidence warning and the remaining-count line
                        // appear.
                        baseFlora.value?.let { b ->
                            res.candidatos.forEachIndexed { i, c ->
                                val sit = FloraProtegida.consultar(b, c.nome)
                                // Only index 0 is passed as highlighted. That gives it the larger
                                // font and lets it start expanded when it has an alert.
                                CartaoCandidato(c, sit, b, i == 0)
                            }
                            Spacer(Modifier.height(4.dp))
                            BotaoLargo(
                                "Compartilhar resultado",
                                onClick = { aoCompartilhar(context, res, b) },
                            )
                        }
                    }
                    // Quantas identificações ainda cabem hoje nesta chave.
                    res.restantesHoje?.let { restam ->
                        Spacer(Modifier.height(8.dp))
                        // This shows only when the response carried a daily remaining count. A
                        // null restantesHoje hides the line.
                        Text(
                            "Identificações restantes hoje nesta chave: $restam",
                            color = Cores.textoFraco,
                            fontSize = Tipos.detalhe,
                        )
                    }
                }
            }

            // 5) Conferência offline: nome em mãos, dicionário de ameaça no aparelho
            Rotulo("CONFERIR PELO NOME CIENTÍFICO (SEM INTERNET)")
            // The offline lookup needs the loaded base and is absent while it is null.
            baseFlora.value?.let { ConferirPeloNome(it) }

            Spacer(Modifier.height(12.dp))
            // While the base is still loading, the species count in the text falls back to a fixed
            // number written in the string.
            Ajuda(
                "De onde vem a categoria de ameaça",
                "Lista nacional: Portaria MMA nº 148/2022, Anexo 1 " +
                    "(${baseFlora.value?.total ?: "3.207"} espécies e subespécies da flora ameaçadas), " +
                    "guardada no aparelho. Imune de corte em MG: Lei 10.883/1992 (pequizeiro), " +
                    "Lei 9.743/1988 (ipê-amarelo) e Lei 13.635/2000 (buriti), com a redação atual " +
                    "da ALMG. \"Não consta\" quer dizer que o nome não está NESTAS listas; não quer " +
                    "dizer que a supressão é livre (Mata Atlântica, APP e outras regras continuam valendo).",
            )
            Ajuda(
                "O que vai para o Pl@ntNet",
                "Só quando você toca em Identificar: uma cópia reduzida de cada foto, regravada " +
                    "sem EXIF (sem coordenada, data ou hash), e o órgão marcado. A foto original não " +
                    "muda. A chave é sua e fica só neste aparelho.",
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * PassosIlustrados is the row of illustrated steps that explains
 * how to identify a plant, with one column per step.
 */
@Composable
private fun PassosIlustrados() {
    // The three steps share the width equally through weight(1f), so their cards line up whatever
    // the text length.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val passos = listOf(
            Triple("📷", "Fotografe", "folha, flor, fruto"),
            Triple("🔎", "Pl@ntNet", "sugere a espécie"),
            Triple("⚖", "Listas oficiais", "ameaçada ou imune"),
        )
        // The step number comes from the list index plus one, so reordering the triples renumbers
        // them.
        passos.forEachIndexed { i, (icone, titulo, sub) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Raios.elevado))
                    .background(Cores.superficie)
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Cores.bom.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(icone, fontSize = 17.sp)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${i + 1}. $titulo",
                    color = Cores.texto,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    sub,
                    color = Cores.textoFraco,
                    fontSize = 11.5.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}

// Photo card: a thumbnail, a caption and a row of plant organ choices,
// plus a button that removes the photo.
@Composable
private fun FotoComOrgao(
    arquivo: File,
    orgao: PlantNet.Orgao,
    aoMudar: (PlantNet.Orgao) -> Unit,
    aoRemover: () -> Unit,
) {
    // The thumbnail comes from decodificarFotoReduzida with the argument 160, keyed on the file.
    // Until it is ready, the grey box shows empty, and a different file restarts the decoding.
    val miniatura by produceState<ImageBitmap?>(null, arquivo) { value = decodificarFotoReduzida(arquivo, 160) }

    CartaoItem {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Miniatura da foto.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(Raios.compacto))
                    .background(Cores.neutro),
            ) {
                miniatura?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("O que aparece nesta foto?",
                    color = Cores.textoFraco, fontSize = Tipos.detalhe)
                Spacer(Modifier.height(4.dp))
                // Escolha do orgão: uma lista horizontal de "chips".
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // There is one chip per Orgao entry, and the one equal to orgao is
                    // highlighted. On this screen, tapping any chip, even the selected one, goes
                    // to aoSelecionarOrgao, which also clears the result.
                    PlantNet.Orgao.entries.forEach { item ->
                        val escolhido = item == orgao
                        Text(
                            text = item.rotulo,
                            color = if (escolhido) Color.White else Cores.textoFraco,
                            fontSize = 13.sp,
                            fontWeight = if (escolhido) FontWeight.SemiBold
                                         else FontWeight.Normal,
                            modifier = Modifier
                                .clip(RoundedCornerShape(Raios.pilula))
                                .background(if (escolhido) Cores.bom else Cores.neutro)
                                .clickable { aoMudar(item) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }
            // Botão para remover esta foto.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clickable { aoRemover() },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = Cores.textoFraco, fontSize = 16.sp)
            }
        }
    }
}

/** Campo para a chave do Pl@ntNet, que fica só no aparelho. */
@Composable
private fun CampoChave(atual: String, aoSalvar: (String) -> Unit) {
    val contexto = LocalContext.current
    // rememberSaveable takes atual only as the initial value and keeps the typed text across
    // configuration changes. Later changes to atual do not overwrite it.
    var texto by rememberSaveable { mutableStateOf(atual) }
    CartaoPainel {
        Text(
            "O Pl@ntNet é gratuito para uso não comercial, com uma cota diária por " +
                "chave. Crie a sua conta em my.plantnet.org, copie a chave da API " +
                "(\"API key\") e cole aqui. Ela fica só neste aparelho.",
            color = Cores.textoFraco,
            fontSize = Tipos.explicativo,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        AcaoTexto(
            texto = "Abrir my.plantnet.org para criar a chave ↗",
            onClick = { abrir(contexto, PlantNet.URL_CHAVE) },
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = texto,
            onValueChange = { valor -> texto = valor.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Chave da API") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Saving is allowed only when PlantNet.chaveParece accepts the text. The warning is
        // skipped for an empty field, so a fresh field shows no error.
        val parece = PlantNet.chaveParece(texto)
        if (texto.isNotBlank() && !parece) {
            Text(
                "Isso não parece uma chave (só letras e números, sem espaço).",
                color = Cores.atencaoClaro,
                fontSize = Tipos.detalhe,
            )
        }
        Spacer(Modifier.height(8.dp))
        BotaoLargo(
            texto = "Salvar chave",
            enabled = parece,
            onClick = { aoSalvar(texto) },
        )
    }
}

// Status badges for a protected plant's situation.
@Composable
private fun SelosSituacao(situacao: FloraProtegida.Situacao, base: FloraProtegida.Base) {
    // The badges stack vertically, and more than one can show at once, for example a threat badge
    // together with an immunity badge.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        situacao.ameacada?.let {
            // A category code missing from base.categorias is shown as itself. The badge then
            // reads the code twice, as "AMEAÇADA · X (X)".
            val descricao = base.categorias[it.categoria] ?: it.categoria
            Selo("AMEAÇADA · $descricao (${it.categoria})", Cores.alerta)
        }
        // The infraspecific badge appears only when the species itself is not listed, so it never
        // doubles the main threat badge.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            Selo("SUBESPÉCIE AMEAÇADA · confira qual é", Cores.atencao)
        }
        situacao.imune?.let {
            // When the immunity match came through a related genus, imunePorGeneroAfim switches to
            // tentative wording without the common name.
            val texto = if (situacao.imunePorGeneroAfim) "PODE SER IMUNE DE CORTE EM MG · confirme" else "IMUNE DE CORTE EM MG · ${it.nomePopular}"
            Selo(texto, Cores.atencao)
        }
        // The neutral "not listed" badge depends only on temAlerta, as computed by the Situacao
        // object.
        if (!situacao.temAlerta) Selo("Não consta na lista nacional nem nas leis de imunidade de MG", Cores.neutro)
    }
}

/**
 * Selo draws a rounded pill with white bold text. Callers pick the background colour to signal how
 * serious the status is.
 */
@Composable
private fun Selo(texto: String, cor: Color) {
    Text(
        texto,
        modifier = Modifier.clip(RoundedCornerShape(Raios.compacto)).background(cor).padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 16.sp,
    )
}

// Detail section for a protected plant's situation.
@Composable
private fun DetalheSituacao(situacao: FloraProtegida.Situacao, base: FloraProtegida.Base) {
    // The context is used only to open the law link.
    val contexto = LocalContext.current
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        situacao.ameacada?.let {
            Text(
                "Consta como \"${it.nome}\" (${it.familia}) na lista nacional.",
                color = Cores.texto,
                fontSize = Tipos.explicativo,
                lineHeight = 18.sp,
            )
            Text("Fonte: ${base.fonteAmeacadas}", color = Cores.textoFraco, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // This repeats the condition in SelosSituacao, so the detail text appears exactly when the
        // infraspecific badge does.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            // The listed names are joined as "name (category)" pairs with "; " between them, for
            // example "A var. b (CR); A subsp. c (EN)".
            val nomes = situacao.infraespecificas.joinToString("; ") { "${it.nome} (${it.categoria})" }
            Text(
                "A lista nacional traz só: $nomes. Confirme a subespécie/variedade antes de concluir.",
                color = Cores.texto,
                fontSize = Tipos.explicativo,
                lineHeight = 18.sp,
            )
        }
        situacao.imune?.let { imune ->
            Text(imune.texto, color = Cores.texto, fontSize = Tipos.explicativo, lineHeight = 18.sp)
            Text("Supressão: ${imune.supressao}", color = Cores.textoFraco, fontSize = Tipos.detalhe, lineHeight = 17.sp)
            imune.confirmar?.let { Text("Confirme: $it", color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 17.sp) }
            // The link text is imune.lei, and a tap opens imune.url through abrir, which ignores
            // failures.
            AcaoTexto("${imune.lei} ↗") { abrir(contexto, imune.url) }
        }
    }
}

// Conferir por nome: digita-se o nome e mostra a situação, com sugestões de correção.
@Composable
private fun ConferirPeloNome(base: FloraProtegida.Base) {
    // The typed name survives configuration changes, and the lookups below are recomputed from it.
    var nome by rememberSaveable { mutableStateOf("") }
    // Suggestions are recomputed only when nome changes, not on every recomposition.
    val sugeridas = remember(nome) { FloraProtegida.sugerir(base, nome) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = nome,
            onValueChange = { nome = it },
            label = { Text("Nome da planta") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Correção de digitação: quando o nome não bate, sugere os mais parecidos num toque.
        if (sugeridas.isNotEmpty() && sugeridas.none { it.equals(nome.trim(), ignoreCase = true) }) {
            // The suggestion row hides when a suggestion already equals the trimmed input,
            // ignoring case. So it disappears right after one is tapped.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a suggestion replaces the whole text with it, which reruns both
                // remembered lookups for the new name.
                sugeridas.forEach { s ->
                    Text(
                        s,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Raios.pilula))
                            .background(Cores.neutro)
                            .clickable { nome = s }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Cores.texto, fontSize = 13.sp, fontStyle = FontStyle.Italic
                    )
                }
            }
        }
        // The lookup runs on the untrimmed nome. Only the display rule below trims it.
        val resultado = remember(nome) { FloraProtegida.consultar(base, nome) }
        // Mostra o resultado assim que o usuário digita um nome razoável (>= 2 palavras ou
        // >= 4 letras quando já consta na lista imune).
        val palavras = nome.trim().split(Regex("\\s+"))
        // Two or more words always show a result. A single word, such as a genus, shows one only
        // with 4 or more characters and a match in the immunity list. An empty field splits into
        // one empty word, so nothing shows.
        val mostrar = palavras.size >= 2 ||
            (nome.trim().length >= 4 && resultado.imune != null)
        if (mostrar) {
            Spacer(Modifier.height(8.dp))
            CartaoItem {
                Text(resultado.nome, color = Cores.texto, fontSize = 16.sp,
                    fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                SelosSituacao(resultado, base)
                DetalheSituacao(resultado, base)
            }
        }
    }
}

/**
 * Cartão de um candidato da identificação: nome, autores, nomes populares,
 * barra de score e selos de situação. O toque alterna o detalhe da norma.
 */
@Composable
private fun CartaoCandidato(
    c: PlantNet.Candidato,
    s: FloraProtegida.Situacao,
    b: FloraProtegida.Base,
    destaque: Boolean,
) {
    // Começa aberto quando é o candidato em destaque e há alerta.
    var aberto by remember(c.nome) { mutableStateOf(destaque && s.temAlerta) }
    // aberto is remembered per candidate name, so a new result with a different name resets the
    // card to its default open state. Tapping anywhere on the card toggles it.
    CartaoItem(Modifier.clickable { aberto = !aberto }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = c.nome,
                    color = Cores.texto, fontSize = if (destaque) 18.sp else 16.sp,
                    fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    listOf(c.autor, c.familia).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Cores.textoFraco, fontSize = Tipos.detalhe,
                )
                if (c.nomesPopulares.isNotEmpty()) {
                    Text(
                        c.nomesPopulares.joinToString(", "),
                        color = Cores.textoFraco, fontSize = Tipos.detalhe,
                    )
                }
            }
            // The percentage and the bar share one colour from corScore, so a 0.55 score shows in
            // the attention colour.
            Text(
                pct(c.score),
                color = corScore(c.score), fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Cores.neutro)
        ) {
            // The filled width is the score clamped to 0.02..1. A score of 0.005 still shows a 2%
            // sliver, and 0.8 fills 80% of the track.
            Box(
                Modifier
                    .fillMaxWidth(c.score.toFloat().coerceIn(0.02f, 1f))
                    .fillMaxHeight()
                    .background(corScore(c.score))
            )
        }
        Spacer(Modifier.height(8.dp))
        SelosSituacao(s, b)
        // An open card shows the legal detail. A closed card shows the hint only when there is an
        // alert to expand.
        if (aberto) {
            DetalheSituacao(s, b)
        } else if (s.temAlerta) {
            Text(
                "toque para ver a norma",
                modifier = Modifier.padding(top = 4.dp),
                color = Cores.textoFraco, fontSize = 12.sp,
            )
        }
    }
}

// State accessors for the plant identification screen and the callbacks that handle
// photo picking, key saving, sending, and sharing.
private fun baseAtual(base: State<FloraProtegida.Base?>) = base.value

/**
 * Each getter and setter pair reads or writes .value of the state passed in. Writing a Compose
 * MutableState schedules recomposition of whatever read it.
 */
private fun chaveAtual(chave: MutableState<String>) = chave.value
private fun definirChave(chave: MutableState<String>, valor: String) {
    chave.value = valor
}

private fun editandoChaveAtual(editandoChave: MutableState<Boolean>) = editandoChave.value
private fun definirEditandoChave(editandoChave: MutableState<Boolean>, valor: Boolean) {
    editandoChave.value = valor
}

private fun capturandoAtual(capturando: MutableState<Boolean>) = capturando.value
private fun definirCapturando(capturando: MutableState<Boolean>, valor: Boolean) {
    capturando.value = valor
}

private fun enviandoAtual(enviando: MutableState<Boolean>) = enviando.value
private fun definirEnviando(enviando: MutableState<Boolean>, valor: Boolean) {
    enviando.value = valor
}

private fun resultadoAtual(resultado: MutableState<PlantNet.Resultado?>) = resultado.value
private fun definirResultado(
    resultado: MutableState<PlantNet.Resultado?>,
    valor: PlantNet.Resultado?
) {
    resultado.value = valor
}

private fun erroAtual(erro: MutableState<String?>) = erro.value
private fun definirErro(erro: MutableState<String?>, valor: String?) {
    erro.value = valor
}

/**
 * The callback gets the untyped list from the picker and launches the copy on the screen's
 * coroutine scope. escolherFotos keeps only the Uri items.
 */
private fun aoEscolherFotos(
    escopo: CoroutineScope,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: Context,
    pasta: File,
    resultado: MutableState<PlantNet.Resultado?>,
    uris: List<*>
) {
    escopo.launch {
        escolherFotos(uris, fotos, contexto, pasta, resultado)
    }
}

private fun aoSelecionarOrgao(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    i: Int,
    arquivo: File,
    resultado: MutableState<PlantNet.Resultado?>,
    orgao: PlantNet.Orgao
) {
    // The pair at index i is rebuilt with the file passed by the card and the new organ. The
    // result is then cleared, because a different organ tag would change the request.
    fotos[i] = arquivo to orgao
    definirResultado(resultado, null)
}

private fun aoSalvarChave(
    contexto: Context,
    chave: MutableState<String>,
    editandoChave: MutableState<Boolean>,
    texto: String
) {
    // The state is updated before the key is persisted through PlantNet.salvarChave, and editing
    // ends last. The screen then shows the masked card with the new key.
    definirChave(chave, texto)
    PlantNet.salvarChave(contexto, texto)
    definirEditandoChave(editandoChave, false)
}

private fun aoEnviar(
    escopo: CoroutineScope,
    enviando: MutableState<Boolean>,
    erro: MutableState<String?>,
    resultado: MutableState<PlantNet.Resultado?>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chave: MutableState<String>
) {
    // These flags are set synchronously before the coroutine starts, so the button disables and
    // old errors and results disappear on the next frame.
    definirEnviando(enviando, true)
    definirErro(erro, null)
    definirResultado(resultado, null)
    escopo.launch {
        enviarIdentificacao(fotos, chave, resultado, erro, enviando)
    }
}

/**
 * The shared text is built by textoResultado from the same result and base shown on screen.
 */
private fun aoCompartilhar(contexto: Context, resultado: PlantNet.Resultado, base: FloraProtegida.Base) {
    compartilharTexto(contexto, textoResultado(resultado, base))
}

/** Executa a identificação em IO, atualizando os estados de resultado, erro e envio. */
private suspend fun enviarIdentificacao(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chaveEstado: androidx.compose.runtime.MutableState<String>,
    resultadoEstado: androidx.compose.runtime.MutableState<PlantNet.Resultado?>,
    erroEstado: androidx.compose.runtime.MutableState<String?>,
    enviandoEstado: androidx.compose.runtime.MutableState<Boolean>,
) {
    // runCatching also catches CancellationException, so a cancelled identification ends up in
    // erroEstado instead of propagating.
    runCatching { withContext(Dispatchers.IO) { identificarPlanta(fotos, chaveEstado) } }
        .onSuccess { r -> resultadoEstado.value = r }
        .onFailure { t -> erroEstado.value = t.message ?: "Falha inesperada na identificação." }
    // The flag is reset after both the success and the failure paths, because runCatching does not
    // rethrow. This keeps the button from staying disabled.
    enviandoEstado.value = false
}

/**
 * Prepara cada foto e consulta o PlantNet com a chave informada.
 */
private suspend fun identificarPlanta(
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    chaveEstado: androidx.compose.runtime.MutableState<String>,
): PlantNet.Resultado {
    // The key is read at send time, so a key saved just before tapping is the one used.
    val chave = chaveEstado.value
    // Each photo goes through PlantNet.prepararFoto one after another, in list order, inside the
    // IO context set by the caller. Its organ tag travels with it.
    val paraEnviar = fotos.map { (arquivo, orgao) ->
        PlantNet.prepararFoto(arquivo) to orgao
    }
    return PlantNet.identificar(chave, paraEnviar)
}

/** Copia as novas fotos (em IO) e as adiciona à lista; invalida o diagnóstico. */
private suspend fun escolherFotos(
    uris: List<*>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: android.content.Context,
    pasta: File,
    resultadoEstado: androidx.compose.runtime.MutableState<PlantNet.Resultado?>,
) {
    // Copying runs in IO. The new files are added back on the caller's context, and each starts
    // with the AUTO organ.
    val novas = withContext(Dispatchers.IO) { copiarNovas(uris.filterIsInstance<Uri>(), fotos, contexto, pasta) }
    novas.forEach { f -> fotos.add(f to PlantNet.Orgao.AUTO) }
    // The result is cleared even when nothing was added, for example when the picker was cancelled
    // and returned no URIs.
    resultadoEstado.value = null
}

/** Copia para o cache as fotos novas que ainda cabem no limite de 5, descartando as que falharem. */
private suspend fun copiarNovas(
    uris: List<Uri>,
    fotos: SnapshotStateList<Pair<File, PlantNet.Orgao>>,
    contexto: android.content.Context,
    pasta: File,
): List<File> {
    // The free slots are the limit minus the current count. With a limit of 5 and 3 photos, vagas
    // is 2, so of 4 picked URIs only the first 2 are copied. A failed copy is dropped by
    // mapNotNull, so fewer files can come back.
    val vagas = PlantNet.MAX_FOTOS - fotos.size
    return uris.take(vagas).mapNotNull { uri -> copiarParaCache(contexto, uri, pasta) }
}

/** Carrega a base de Flora Protegida, ou null em caso de falha. */
private suspend fun carregarBase(contexto: android.content.Context): FloraProtegida.Base? =
    runCatching { FloraProtegida.carregar(contexto) }.getOrNull()

/**
 * The score is scaled to a percentage with no decimals, and "%%" prints a literal percent sign.
 * For example, 0.876 becomes "88%". The pt-BR locale fixes the number formatting.
 */
private fun pct(score: Double): String =
    String.format(Locale("pt", "BR"), "%.0f%%", score * 100)

/**
 * A score of 0.7 or more uses the good colour, and 0.4 up to 0.7 uses the attention colour.
 * Anything lower uses the alert colour, so 0.55 is shown as attention. The low-confidence warning
 * uses its own cutoff of 0.5.
 */
private fun corScore(score: Double): Color = when {
    score >= 0.7 -> Cores.bomClaro
    score >= 0.4 -> Cores.atencaoClaro
    else -> Cores.alertaClaro
}

/**
 * runCatching swallows the exception thrown when no app can handle the URL, so the tap does
 * nothing in that case.
 */
private fun abrir(contexto: Context, url: String) {
    runCatching {
        contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

private fun compartilharTexto(contexto: Context, texto: String) {
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        // The chooser lets the user pick the receiving app. Any failure to start it is swallowed
        // by runCatching.
        contexto.startActivity(Intent.createChooser(intent, "Compartilhar identificação"))
    }
}

/** Copia o conteúdo de [uri] para um arquivo novo em [pasta]; devolve null se falhar. */
internal fun copiarParaCache(contexto: Context, uri: Uri, pasta: File): File? = runCatching {
    // The name combines the current milliseconds with a random number from 0 to 9999. This keeps
    // several URIs copied in the same millisecond from overwriting each other. The file gets a
    // .jpg extension whatever the source type is.
    val destino = File(pasta, "galeria_${System.currentTimeMillis()}_${(0..9999).random()}.jpg")
    // A null stream from the resolver becomes an exception through !!, and runCatching turns it
    // into a null return. Both streams are closed by use.
    contexto.contentResolver.openInputStream(uri)!!.use { entrada ->
        destino.outputStream().use { saida -> entrada.copyTo(saida) }
    }
    destino
}.getOrNull()

/** Resumo em texto do resultado, com a situação de cada candidato. */
fun textoResultado(r: PlantNet.Resultado, b: FloraProtegida.Base): String = buildString {
    // The header marks the text as an indication, not a botanical report, before the per-candidate
    // lines.
    appendLine("Identificação de planta por foto (Pl@ntNet) — indício, não laudo botânico")
    // Each candidate gets one bullet line followed by indented status lines. These follow the same
    // rules as SelosSituacao, so the shared text matches the on-screen badges.
    for (candidato in r.candidatos) {
        val situacao = FloraProtegida.consultar(b, candidato.nome)
        // With all fields present, a line reads "• Name (Family) — 88% — popular1, popular2". A
        // blank family or an empty list of popular names just drops that part.
        append("• ${candidato.nome}")
        if (candidato.familia.isNotBlank()) append(" (${candidato.familia})")
        append(" — ${pct(candidato.score)}")
        if (candidato.nomesPopulares.isNotEmpty()) {
            append(" — ${candidato.nomesPopulares.joinToString(", ")}")
        }
        appendLine()
        // The category description falls back to the raw code when base.categorias has no entry
        // for it.
        situacao.ameacada?.let { regra ->
            val cat = b.categorias[regra.categoria] ?: regra.categoria
            appendLine("   Ameaçada: $cat (${regra.categoria}) — Portaria MMA 148/2022")
        }
        // The infraspecific line is written only when the species itself is not listed, as on
        // screen.
        if (situacao.ameacada == null && situacao.infraespecificas.isNotEmpty()) {
            appendLine(
                "   Subespécie/variedade ameaçada na Portaria MMA 148/2022: " +
                    situacao.infraespecificas.joinToString("; ") { "${it.nome} (${it.categoria})" },
            )
        }
        // The immunity line uses tentative wording when the match came through a related genus.
        situacao.imune?.let { imune ->
            val rotulo = if (situacao.imunePorGeneroAfim) "Pode ser imune de corte em MG (confirmar)" else "Imune de corte em MG"
            appendLine("   $rotulo: ${imune.lei}")
        }
        // This line is written only when temAlerta is false, so a candidate with any alert never
        // also reads as "not listed".
        if (!situacao.temAlerta) {
            appendLine("   Não consta na Portaria MMA 148/2022 nem nas leis de imunidade de corte de MG")
        }
    }
}
