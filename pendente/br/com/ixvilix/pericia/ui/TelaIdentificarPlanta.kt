package br.com.ixvilix.pericia.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.FloraProtegida
import br.com.ixvilix.pericia.flora.PlantNet
import java.io.File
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
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()

    // Stays null until the flora base finishes loading, so every part that needs it waits on
    // baseFlora.value.
    val baseFlora = produceState<FloraProtegida.Base?>(null) {
        // Carrega a base fora da thread principal.
        value = kotlinx.coroutines.withContext(Dispatchers.IO) {
            carregarBaseFlora(context)
        }
    }

    // The key is read once when the screen is first composed. After that, edits go through chave
    // and salvarChave.
    var chave by remember { mutableStateOf(PlantNet.chave(context)) }
    // The key field opens on its own when no key is saved yet.
    var editandoChave by remember { mutableStateOf(chave.isBlank()) }

    val fotos = remember { mutableStateListOf<Pair<File, PlantNet.Orgao>>() }
    var capturando by remember { mutableStateOf(false) }
    var enviando by remember { mutableStateOf(false) }
    var resultado by remember { mutableStateOf<PlantNet.Resultado?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }

    // Both captured and picked photos go to this folder under cacheDir. mkdirs makes sure it
    // exists before the first write.
    val pasta = remember {
        File(context.cacheDir, "identificar_planta").apply { mkdirs() }
    }

    // Galeria: várias fotos de uma vez.
    val selecionar = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        escopo.launch {
            val novas = withContext(Dispatchers.IO) {
                // Caps the total at five photos. With 3 already held and 5 picked, only the first
                // 2 are taken; with 5 held, take(0) drops the whole pick.
                uris.take(5 - fotos.size.coerceAtLeast(0)).mapNotNull { uri ->
                    val dest = File(pasta, "galeria_${System.currentTimeMillis()}_${fotos.size}.jpg")
                    // Any failure for one image (no stream, unreadable file) drops only that
                    // image, and mapNotNull leaves it out of the list.
                    val ok = runCatching {
                        context.contentResolver.openInputStream(uri)!!.use { input ->
                            val original = File(pasta, "orig_${System.currentTimeMillis()}")
                            // The picked image is first copied to a temp file and decoded from
                            // there. The temp copy is deleted before the reduced copy is written,
                            // so only dest stays in the folder.
                            original.outputStream().use { input.copyTo(it) }
                            val bmp = android.graphics.BitmapFactory.decodeFile(original.absolutePath)
                            original.delete()
                            // Only this reduced copy is kept and later sent. The picked original
                            // in the gallery is never written to.
                            br.com.ixvilix.pericia.core.ImageIO.escreverReduzida(bmp, dest)
                            bmp.recycle()
                        }
                    }.isSuccess
                    if (ok) dest else null
                }
            }
            // This runs back on the composition side after the IO work. Gallery photos always
            // start with organ AUTO, and any earlier result is cleared because the photo set
            // changed.
            fotos.addAll(novas.map { it to PlantNet.Orgao.AUTO })
            resultado = null
        }
    }

    // Câmera: captura dentro da própria tela.
    if (capturando) {
        // While capturing, the camera takes over the whole screen. The return skips the rest, and
        // the remembered photos, key and result survive the round trip.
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
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cores.fundo)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Cabecalho("Identificar planta", voltar)

        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            PassosIlustrados()

            // 1) Fotos
            Rotulo("1. FOTOS DA MESMA PLANTA (ATÉ 5)")
            Column(Modifier.padding(horizontal = 16.dp)) {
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
                // Edits and removal use the index from this pass, so each callback acts on the
                // list as it was shown.
                fotos.forEachIndexed { i, (file, orgao) ->
                    FotoComOrgao(
                        file,
                        orgao,
                        onTrocarOrgao = { novo ->
                            fotos[i] = file to novo
                            resultado = null
                        },
                        onRemover = {
                            fotos.removeAt(i)
                            resultado = null
                        },
                    )
                }
                // The add buttons disappear once five photos are held. This matches the cap
                // applied to gallery picks.
                if (fotos.size < 5) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        BotaoLargo(
                            "Tirar foto",
                            primario = fotos.isEmpty(),
                            onClick = { capturando = true },
                            modifier = Modifier.weight(1f),
                        )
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
                // The field also shows when the key is blank, even if editing was not asked for.
                if (editandoChave || chave.isBlank()) {
                    CampoChave(
                        valor = chave,
                        onValueChange = { texto ->
                            chave = texto
                            PlantNet.salvarChave(context, texto)
                            if (texto.isNotBlank()) editandoChave = false
                        },
                    )
                } else {
                    CartaoPainel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("✓", color = Cores.bomClaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Chave salva neste aparelho", color = Cores.texto, fontSize = Tipos.corpoPequeno)
                                Mono(
                                    "••••" + chave.takeLast(4),
                                    color = Cores.textoFraco,
                                    tamanho = 12,
                                )
                            }
                            AcaoTexto("trocar") { editandoChave = true }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // 3) Ação
            Column(Modifier.padding(horizontal = 16.dp)) {
                val podeEnviar = fotos.isNotEmpty() && chave.isNotBlank() && !enviando
                BotaoLargo(
                    if (enviando) "Identificando…"
                    else "Identificar (envia ${fotos.size.coerceAtLeast(1)} foto" +
                        "${if (fotos.size > 1) "s" else ""} ao Pl@ntNet)",
                    primario = true,
                    habilitado = podeEnviar,
                    onClick = {
                        erro = null
                        resultado = null
                        enviando = true
                        escopo.launch {
                            // Snapshots the photos and organs before the network call, so changes
                            // made while it is sending don't alter the request.
                            val fontes = fotos.map { (file, orgao) -> file to orgao.campo }
                            val res = kotlinx.coroutines.withContext(Dispatchers.IO) {
                                // The key is trimmed only for the request. The saved value keeps
                                // whatever was typed.
                                PlantNet.identificar(chave.trim(), fontes)
                            }
                            enviando = false
                            // An error takes precedence, and resultado then stays null from the
                            // reset above.
                            if (res.erro != null) erro = res.erro
                            else resultado = res
                        }
                    },
                )
                // The hint only explains why the button is disabled. The empty branch can't show
                // while both photos and key are present.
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
                erro?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Cores.alertaClaro, fontSize = Tipos.explicativo, lineHeight = 18.sp)
                }
            }

            // 4) Resultado
            val res = resultado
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
                        // Judges confidence by the first candidate only, taken as the best one. A
                        // score of 0.42 gives the warning, and 0.5 or more does not.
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
                        // Candidates and sharing show only after the base has loaded. Until then a
                        // non-empty result shows just the daily count.
                        baseFlora.value?.let { b ->
                            res.candidatos.forEachIndexed { i, c ->
                                val sit = FloraProtegida.consultar(b, c.nome)
                                // The last argument marks only the first candidate.
                                CartaoCandidato(c, sit, b, i == 0)
                            }
                            Spacer(Modifier.height(4.dp))
                            BotaoLargo(
                                "Compartilhar resultado",
                                onClick = { compartilharResultado(context, res, b) },
                            )
                        }
                    }
                    // Quantas identificações ainda cabem hoje nesta chave.
                    res.restantesHoje?.let { restam ->
                        Spacer(Modifier.height(8.dp))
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
            // The offline name check appears only once the base has loaded.
            baseFlora.value?.let { ConferirPeloNome(it) }

            Spacer(Modifier.height(12.dp))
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
