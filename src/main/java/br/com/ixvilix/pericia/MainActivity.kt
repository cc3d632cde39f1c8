package br.com.ixvilix.pericia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.ixvilix.pericia.abrir.RecebidosDoAndroid
import br.com.ixvilix.pericia.dados.Sessao
import br.com.ixvilix.pericia.ferramentas.Aba
import br.com.ixvilix.pericia.ferramentas.Navegacao
import br.com.ixvilix.pericia.ferramentas.Perfil
import br.com.ixvilix.pericia.ferramentas.Personalizacao
import br.com.ixvilix.pericia.ferramentas.Recurso
import br.com.ixvilix.pericia.ferramentas.Registro
import br.com.ixvilix.pericia.ferramentas.TelaApresentacao
import br.com.ixvilix.pericia.ferramentas.TelaInicio
import br.com.ixvilix.pericia.ui.BotaoInfo
import br.com.ixvilix.pericia.ui.BotaoLargo
import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.Cores
import br.com.ixvilix.pericia.ui.DialogoInfo
import br.com.ixvilix.pericia.ui.InfoFerramenta
import br.com.ixvilix.pericia.ui.TelaCamera
import br.com.ixvilix.pericia.ui.TelaDetalheSessao
import br.com.ixvilix.pericia.ui.TelaSessoes
import br.com.ixvilix.pericia.ui.TemaChao
import br.com.ixvilix.pericia.ui.AjustesDeTela
import br.com.ixvilix.pericia.ui.localInfoFerramenta
import br.com.ixvilix.pericia.ui.receberAbrirCom

/**
 * A atividade do app: desenha de borda a borda (cada tela recua pelos insets do sistema) e mostra
 * o [App] no tema do app.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TemaChao { App() } }
        // O que outro app mandou ("Abrir com", "Compartilhar"); ao recriar a tela já foi lido.
        if (savedInstanceState == null) receber(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receber(intent)
    }

    /** Entrega ao view model do [App] o que chegou por VIEW, SEND ou SEND_MULTIPLE. */
    private fun receber(intent: Intent?) {
        if (intent != null && intent.action in RecebidosDoAndroid.ACOES) {
            ViewModelProvider(this)[CapturaViewModel::class.java].receberAbrirCom(intent)
        }
    }
}

/**
 * Private, so only code in this file can name these routes.
 */
private enum class Rota {
    INICIO, CAMERA, SESSOES, DETALHE, FERRAMENTA,
}

@Composable
private fun App(abrirNaCamera: Boolean = false, ferramentaInicial: String? = null) {
    val vm: CapturaViewModel = viewModel()
    val contexto = LocalContext.current

    var rota by rememberSaveable {
        mutableStateOf(
            if (abrirNaCamera) Rota.CAMERA
            else if (ferramentaInicial != null) Rota.FERRAMENTA
            else Rota.INICIO
        )
    }
    // Pilha de ferramentas abertas; a do topo é a que aparece.
    var pilhaFerramentas by rememberSaveable { mutableStateOf(listOfNotNull(ferramentaInicial)) }
    // The tab survives recreation. Back on INICIO resets it to VISTORIA before the app can be
    // left.
    var aba by rememberSaveable { mutableStateOf(Aba.VISTORIA) }
    // Para onde voltar ao sair da câmera ou de uma ferramenta (quem a abriu).
    var voltarPara by rememberSaveable { mutableStateOf(Rota.INICIO) }
    // Ponto de retorno da câmera. Um atributo próprio: reutilizar `voltarPara` para a câmera faz ela
    // fechar para o ponto errado quando a câmera foi aberta de dentro de uma ferramenta.
    var voltarDaCamera by rememberSaveable { mutableStateOf(Rota.INICIO) }

    // Resetting to INICIO means any later camera opening that does not set its own return point
    // falls back to the start screen.
    fun sairDaCamera() { rota = voltarDaCamera; voltarDaCamera = Rota.INICIO }

    // Perfil do perito (null = nunca respondeu o onboarding).
    var perfil by remember { mutableStateOf(Perfil.lido(contexto)) }
    var modo by remember { mutableStateOf(Perfil.modo(contexto)) }
    var personalizacao by remember { mutableStateOf(Personalizacao.ler(contexto)) }
    var mostrarApresentacao by rememberSaveable { mutableStateOf(!Perfil.viuApresentacao(contexto)) }
    // Reedição: o onboarding foi aberto para mudar o perfil, não para se apresentar — pula a tela
    // de apresentação e cai direto no questionário.
    var soPerfil by rememberSaveable { mutableStateOf(false) }

    // Replaces the whole stack. Use it when entering from outside FERRAMENTA, so stale tools are
    // not left underneath.
    fun abrirFerramenta(id: String) { pilhaFerramentas = listOf(id) }
    // Pushes without checking for duplicates. The same id can appear more than once in the stack.
    fun empilharFerramenta(id: String) { pilhaFerramentas = pilhaFerramentas + id }
    // Desempilha a ferramenta do topo; devolve se ainda resta alguma aberta.
    fun voltarFerramenta(): Boolean {
        // dropLast on an empty list yields an empty list, so calling this with nothing open is
        // harmless and returns false.
        pilhaFerramentas = pilhaFerramentas.dropLast(1)
        return pilhaFerramentas.isNotEmpty()
    }

    val ferramentaId = pilhaFerramentas.lastOrNull()

    // Pedido de abrir uma ferramenta vindo do view model.
    val pedidoFerramenta by vm.pedidoFerramenta.collectAsState()
    // Runs once per pending request. The request is consumed before the id is checked, so an id
    // that Registro does not know is dropped and never retried.
    LaunchedEffect(pedidoFerramenta) {
        val id = pedidoFerramenta ?: return@LaunchedEffect
        vm.consumirPedidoFerramenta()
        if (Registro.porId(id) == null) return@LaunchedEffect
        // Already inside a tool: the new one is pushed above it, unless it is already on top. That
        // way back returns to the tool that asked for it.
        if (rota == Rota.FERRAMENTA) {
            if (ferramentaId != id) empilharFerramenta(id)
        } else {
            // From any other route the stack is replaced. The return point becomes that route,
            // except for the camera, which maps to INICIO.
            abrirFerramenta(id)
            // Returning to CAMERA after a tool is avoided. Back from the tool lands on the start
            // screen instead.
            voltarPara = if (rota == Rota.CAMERA) Rota.INICIO else rota
        }
        rota = Rota.FERRAMENTA
    }

    // Sessão selecionada para abrir o dossiê.
    var sessaoAbertaId by rememberSaveable { mutableStateOf<Long?>(null) }
    val listaSessoes by vm.sessoes.collectAsState()
    // Recomputed whenever the session list changes. The value becomes null if the open session is
    // deleted, which the DETALHE branch handles.
    val sessaoAberta: Sessao? = remember(sessaoAbertaId, listaSessoes) {
        sessaoAbertaId?.let { id -> listaSessoes.firstOrNull { it.id == id } }
    }

    // ---------- permissões ----------
    var cameraOk by remember { mutableStateOf(temCamera(contexto)) }
    var localOk by remember { mutableStateOf(temLocal(contexto)) }
    // Held with remember, not rememberSaveable, so it starts false again after the activity is
    // recreated.
    var jaPediu by remember { mutableStateOf(false) }
    val pedir = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        cameraOk = temCamera(contexto)
        localOk = temLocal(contexto)
        jaPediu = true
    }
    // WRITE_EXTERNAL_STORAGE is only requested up to API 28 (P). Later versions do not take it for
    // app media.
    val permissoes = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) + if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyArray()

    // A tela de preparo explica o que será usado e por quê antes da caixa de permissão do Android.
    // A flag marca que a tela já foi mostrada — a recusa não a desfaz.
    var jaViuPriming by remember {
        mutableStateOf(
            contexto.getSharedPreferences("pericia_prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("viu_priming_permissoes", false)
        )
    }

    // Em vez de abrir o app direto na caixa de permissão, pedimos quando a tela realmente precisa:
    // câmera ao abrir a câmera/ferramenta que a exige, local na câmera, nas sessões e na ferramenta
    // que a exige. A caixa de permissão não aparece de repente: passa antes pela tela de preparo.
    LaunchedEffect(rota, ferramentaId) {
        val precisaCamera = rota == Rota.CAMERA ||
            ferramentaId?.let { Registro.porId(it)?.exige?.contains(Recurso.CAMERA) == true } == true
        val precisaLocal = rota == Rota.CAMERA || rota == Rota.SESSOES ||
            ferramentaId?.let { Registro.porId(it)?.exige?.contains(Recurso.GNSS) == true } == true
        if (jaViuPriming && ((precisaCamera && !cameraOk) || (precisaLocal && !localOk))) {
            pedir.launch(permissoes)
        }
    }

    // Sair do app para ativar a localização e voltar não deixa o aviso preso na tela.
    val dono = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Registering replays events up to the current state. ON_RESUME therefore also refreshes the
    // permission flags right away, not only after returning from system settings.
    DisposableEffect(dono) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, evento ->
            if (evento == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                cameraOk = temCamera(contexto)
                localOk = temLocal(contexto)
            }
        }
        dono.lifecycle.addObserver(obs)
        onDispose { dono.lifecycle.removeObserver(obs) }
    }

    // ---------- GNSS: só capta com o app aberto e com permissão; a orientação liga sem ela ----------
    LaunchedEffect(localOk) {
        vm.estadoCampo.iniciar()
    }

    // GNSS e sensor param quando o app sai da tela (ON_STOP) e voltam em ON_START (o GNSS, se houver permissão).
    DisposableEffect(dono, localOk) {
        val observador = androidx.lifecycle.LifecycleEventObserver { _, evento ->
            when (evento) {
                androidx.lifecycle.Lifecycle.Event.ON_START -> vm.estadoCampo.iniciar()
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> vm.estadoCampo.parar()
                else -> Unit
            }
        }
        dono.lifecycle.addObserver(observador)
        onDispose { dono.lifecycle.removeObserver(observador) }
    }
    // GNSS negado não bloqueia o app: vira aviso, não tela de permissão.
    val falhaGnss by vm.estadoCampo.falha.collectAsState()
    LaunchedEffect(falhaGnss) { falhaGnss?.let { vm.avisar(it) } }

    // Sem câmera não há captura: a câmera é o ato evidencial; GNSS e rede são auxiliares e não
    // podem trancar o dono na tela de permissão. A câmera vale para a tela e para FERRAMENTA. As
    // ferramentas que dependem dela são as que a declararam em `exige`, não uma lista escrita à mão aqui.
    val ferramentaExigeCamera = ferramentaId
        ?.let { Registro.porId(it)?.exige?.contains(Recurso.CAMERA) } == true
    val ferramentaExigeLocal = ferramentaId
        ?.let { Registro.porId(it)?.exige?.contains(Recurso.GNSS) } == true
    val precisaCameraAgora = rota == Rota.CAMERA || ferramentaExigeCamera
    // GNSS no início ajuda a reconhecer o local, mas não pode trancar a triagem. A ferramenta que
    // usa precisão declara isso em `exige`.
    val precisaLocalAgora = rota == Rota.CAMERA || rota == Rota.SESSOES || ferramentaExigeLocal
    // Onboarding takes over the whole screen and returns early. Nothing below it, including
    // BackHandler, is registered while it shows.
    if (mostrarApresentacao) {
        TelaApresentacao(
            perfil, soPerfil,
            if (perfil != null) modo else null, personalizacao
        ) { escolhido, modoEscolhido, pers ->
            if (escolhido != null) Perfil.gravar(contexto, escolhido)
            Perfil.gravarModo(contexto, modoEscolhido)
            Personalizacao.gravar(contexto, pers)
            personalizacao = pers
            modo = modoEscolhido
            Perfil.marcarApresentacao(contexto, true)
            perfil = escolhido
            mostrarApresentacao = false
            soPerfil = false
        }
        return
    }
    // Primeira abertura: prepara e explica antes de o Android exibir a permissão. A preparação
    // aparece uma só vez.
    if (!jaViuPriming && (precisaCameraAgora && !cameraOk || precisaLocalAgora && !localOk)) {
        TelaPrimingPermissoes(precisaCameraAgora, precisaLocalAgora) {
            jaViuPriming = true
            // The flag is persisted before the system dialog opens. A refusal or a process kill
            // during the dialog still counts the priming as seen.
            contexto.getSharedPreferences("pericia_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("viu_priming_permissoes", true).apply()
            pedir.launch(permissoes)
        }
        return
    }
    // Reads as CAMERA, or FERRAMENTA with a tool that requires the camera. Only the camera blocks
    // with this screen. A missing location permission only raises the banner further down.
    if (!cameraOk && (rota == Rota.CAMERA || rota == Rota.FERRAMENTA && ferramentaExigeCamera)) {
        TelaPermissoes(jaPediu) { pedir.launch(permissoes) }
        return
    }

    // ---------- voltar (um nível por vez, sem fechar o app) ----------
    BackHandler(enabled = rota != Rota.INICIO || aba != Aba.VISTORIA) {
        when (rota) {
            Rota.DETALHE -> rota = Rota.SESSOES
            Rota.SESSOES -> rota = Rota.INICIO
            Rota.CAMERA -> sairDaCamera()
            // The tool return point is used only after the last tool in the stack is popped.
            Rota.FERRAMENTA -> { if (!voltarFerramenta()) rota = voltarPara }
            Rota.INICIO -> aba = Aba.VISTORIA // volta para a aba principal
        }
    }

    val caminhamentoAtivo by vm.caminhamentoAtivo.collectAsState()
    // Above the route content, in a Column, so the banner never covers a screen's header and back arrow.
    Column(Modifier.fillMaxSize()) {
    if (!localOk) {
        // O GNSS continua opcional para iniciar a triagem: apenas o posicionamento de campo é
        // limitado. A permissão fica disponível sem interceptar o trabalho pericial.
        Text(
            text = "SEM PERMISSÃO DE LOCALIZAÇÃO — as fotos serão gravadas sem coordenada. Toque para conceder.",
            modifier = Modifier.background(Cores.alerta)
                .windowInsetsPadding(WindowInsets.statusBars)
                .fillMaxWidth()
                .clickable { pedir.launch(permissoes) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
        )
    }
    Box(
        Modifier.weight(1f).fillMaxWidth()
            .then(if (localOk) Modifier else Modifier.consumeWindowInsets(WindowInsets.statusBars)),
        contentAlignment = Alignment.TopStart,
    ) {
    when (rota) {
        // --- INÍCIO: seções fixas ---
        Rota.INICIO -> TelaInicio(
            vm = vm,
            aba = aba,
            aoMudarAba = { aba = it },
            perfil = perfil,
            personalizacao = personalizacao,
            fonteDisponivel = { fonte ->
                when (fonte) {
                    Recurso.CAMERA -> cameraOk
                    Recurso.GNSS -> localOk
                    Recurso.REDE -> true // as ferramentas públicas perguntam na hora
                    // Reads the current value directly. The flag follows whatever is in vm.camadas
                    // at this recomposition.
                    Recurso.PACOTE_CAMADAS -> vm.camadas.value.isNotEmpty()
                }
            },
            aoAbrirCamera = { voltarDaCamera = Rota.INICIO; rota = Rota.CAMERA },
            aoAbrirSessoes = { rota = Rota.SESSOES },
            aoAbrirFerramenta = { id -> abrirFerramenta(id); voltarPara = Rota.INICIO; rota = Rota.FERRAMENTA },
            aoEditarPerfil = { soPerfil = true; mostrarApresentacao = true },
            aoReverApresentacao = { soPerfil = false; mostrarApresentacao = true },
            modo = modo,
            aoMudarModo = { m -> Perfil.gravarModo(contexto, m); modo = m },
        )

        // --- CÂMERA ---
        Rota.CAMERA -> TelaCamera(
            vm = vm,
            aoAbrirSessoes = { rota = Rota.SESSOES },
            aoVoltar = ::sairDaCamera,
            aoAbrirDoacao = { abrirFerramenta("configuracoes"); voltarPara = Rota.CAMERA; rota = Rota.FERRAMENTA },
        )

        // --- FERRAMENTA: a ferramenta do topo da pilha ---
        Rota.FERRAMENTA -> {
            val ferramenta = ferramentaId?.let { Registro.porId(it) }
            if (ferramenta == null) {
                // Estado transitório sem ferramenta válida no topo: volta ao início em vez de
                // renderizar sobre referência nula.
                LaunchedEffect(Unit) { pilhaFerramentas = emptyList(); rota = Rota.INICIO }
            } else {
                // O botão ⓘ é declarado uma única vez: usa o do cabeçalho (quando a ferramenta tem
                // onde mostrá-lo) ou vira um botão flutuante nas ferramentas livres.
                val info = remember(ferramenta.id) {
                    InfoFerramenta(ferramenta.nome, ferramenta.resumo, ferramenta.limite)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CompositionLocalProvider(localInfoFerramenta provides info) {
                        ferramenta.tela(Navegacao(
                            voltar = { if (!voltarFerramenta()) rota = voltarPara },
                            abrir = { id -> empilharFerramenta(id) },
                            irParaCamera = { voltarDaCamera = Rota.FERRAMENTA; rota = Rota.CAMERA },
                        ))
                    }
                    if (!info.mostradoNoCabecalho) {
                        BotaoInfo(
                            info,
                            Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.statusBars)
                                .padding(6.dp).background(Cores.veuEscuro, CircleShape),
                        )
                    }
                    DialogoInfo(info)
                }
            }
        }

        // --- SESSÕES: lista ---
        Rota.SESSOES -> TelaSessoes(
            vm = vm,
            aoAbrirSessao = { sessaoAbertaId = it.id; rota = Rota.DETALHE },
            aoVoltar = { rota = Rota.INICIO },
        )

        // --- DETALHE: dossiê de uma sessão ---
        Rota.DETALHE -> {
            if (sessaoAberta == null) {
                // Estado transitório (a sessão acabou de sumir da lista): volta sem crash.
                LaunchedEffect(Unit) { rota = Rota.SESSOES }
            } else {
                TelaDetalheSessao(
                    vm = vm,
                    sessao = sessaoAberta,
                    aoNovaCaptura = { voltarDaCamera = Rota.INICIO; rota = Rota.CAMERA },
                    aoConsolidarFicha = {
                        vm.selecionarSessao(sessaoAberta)
                        abrirFerramenta("ficha_vistoria")
                        voltarPara = Rota.DETALHE; rota = Rota.FERRAMENTA
                    },
                    aoVoltar = { rota = Rota.SESSOES },
                )
            }
        }
    }

    // Last child of the Box, so the message is drawn over everything else.
    Mensagem(vm, modifier = Modifier.align(Alignment.BottomCenter))
    AjustesDeTela(vm)
    }
    }
}

@Composable
private fun Mensagem(vm: CapturaViewModel, modifier: Modifier) {
    val msg by vm.mensagem.collectAsState()
    msg?.let { texto ->
        // A mensagem some sozinha: estado de UI, não toast persistente.
        LaunchedEffect(texto) {
            kotlinx.coroutines.delay(4500)
            vm.limparMensagem()
        }
        Text(
            text = texto, color = Color.White, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars).padding(12.dp)
                .background(Color(0xF21F2429)).padding(14.dp),
        )
    }
}

@Composable
private fun TelaPrimingPermissoes(pedeCamera: Boolean, pedeLocal: Boolean, aoContinuar: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing).padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        Text("Antes de continuar", color = Cores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text(
            "O próximo passo vai pedir permissão do Android para:",
            color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(10.dp))
        if (pedeCamera) Text(
            "• Câmera — para fotografar com coordenada, hash e cadeia de custódia.",
            color = Cores.texto, fontSize = 13.sp, lineHeight = 20.sp,
        )
        if (pedeLocal) Text(
            "• Localização precisa — para gravar a coordenada GNSS de cada registro.",
            color = Cores.texto, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Nada disso é enviado para servidor nenhum. Câmera, GNSS e o que você registra ficam só " +
                "neste aparelho.",
            color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
        BotaoLargo("Continuar", primario = true, onClick = aoContinuar)
    }
}

@Composable
private fun TelaPermissoes(jaPediu: Boolean, aoPedir: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing).padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        Text("Permissões necessárias", color = Cores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text(
            "Este aplicativo precisa da câmera e da localização precisa para produzir um registro com " +
                "valor probatório: sem a coordenada e sem a precisão do GNSS, a foto vira apenas uma foto.\n\n" +
                "Nada é enviado para servidor nenhum. Tudo fica no aparelho.",
            color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
        BotaoLargo("Conceder permissões", primario = true, onClick = aoPedir)
        if (jaPediu) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Se a caixa não aparecer mais, abra Configurações do Android › Aplicativos › " +
                    "Chão Geo MG › Permissões e conceda Câmera e Local (precisão exata ligada).",
                color = Cores.atencaoClaro, fontSize = 11.5.sp, lineHeight = 16.sp,
            )
        }
    }
}

private fun temCamera(contexto: android.content.Context) =
    ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Coarse location alone already counts as granted here.
 */
private fun temLocal(contexto: android.content.Context) =
    ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
