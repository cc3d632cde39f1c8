package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.RegistroCaptacao
import br.com.ixvilix.pericia.geo.ClassificacaoUso
import br.com.ixvilix.pericia.geo.ResultadoUsoInsignificante
import br.com.ixvilix.pericia.geo.TipoCaptacao
import java.io.File
import java.util.Locale

/**
 * Tela "Uso insignificante ou outorga": uma aba para calcular a captação em campo e outra
 * com normas e links.
 */
@Composable
fun TelaRecursosHidricos(vm: CapturaViewModel, voltar: () -> Unit) {
    // 0 is the calculation tab and 1 is the norms tab. The choice survives rotation.
    var aba by rememberSaveable { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Cabecalho("Uso insignificante ou outorga", onVoltar = voltar)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row into two halves of the same width.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                BotaoLargo(texto = "Calcular a captação", primario = aba == 0, aoClicar = { aba = 0 })
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                BotaoLargo(texto = "Normas e links", primario = aba == 1, aoClicar = { aba = 1 })
            }
        }
        // Only the chosen tab is composed. Leaving the field tab disposes its rememberSaveable
        // state, so typed values are cleared, and the document effect runs again on return.
        if (aba == 0) AbaCampo(vm) else AbaEscritorio()
    }
}

@Composable
private fun ColumnScope.AbaCampo(vm: CapturaViewModel) {
    val posicao by vm.estadoCampo.posicao.collectAsState()
    val bacia by vm.bacia.collectAsState()
    val consultandoBacia by vm.consultandoBacia.collectAsState()
    val registros by vm.registrosCaptacao.collectAsState()

    // Consulta a bacia hidrográfica da posição atual conforme o usuário anda.
    AoAndar(vm) { lat, lon -> vm.consultarBaciaHidrografica(lat, lon) }

    var tipo by rememberSaveable { mutableStateOf(TipoCaptacao.SUPERFICIAL) }
    var vazaoTexto by rememberSaveable { mutableStateOf("") }
    var acumulacaoTexto by rememberSaveable { mutableStateOf("") }
    // null = ainda não informado.
    var comBomba by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var veioDoDocumento by rememberSaveable { mutableStateOf<String?>(null) } // null = digitado à mão; senão a origem do documento

    // Documento → campo: pré-preenche a vazão com o valor enviado por um documento, guardando a origem.
    LaunchedEffect(Unit) {
        // This runs once each time the tab enters composition. With a value, it also forces the
        // type back to SUPERFICIAL. With null, the fields keep what was already there.
        vm.consumirValor("recursos_hidricos")?.let { valor ->
            tipo = TipoCaptacao.SUPERFICIAL
            // Locale.US always gives a dot decimal, which is then turned into a comma so the value
            // matches hand-typed input whatever the device locale. For example, 3.456 becomes
            // "3.46" and then "3,46".
            vazaoTexto = String.format(Locale.US, "%.2f", valor.valor).replace('.', ',')
            veioDoDocumento = valor.origem
        }
    }

    // Foto de registro (opcional) da captação.
    var fotoRegistro by remember { mutableStateOf<File?>(null) }
    var capturandoFoto by remember { mutableStateOf(false) }

    if (capturandoFoto) {
        CapturaFotoMinima(
            rotulo = "captacao_temp",
            aoCapturar = { arquivo -> fotoRegistro = arquivo; capturandoFoto = false },
            aoFechar = { capturandoFoto = false },
        )
        // While the camera is open it replaces the whole tab and nothing below it runs. The photo
        // and this flag use plain remember, not rememberSaveable, so a rotation loses both.
        return
    }

    // The whole form is a single item, so the list only provides scrolling. weight(1f) makes it
    // fill the height left under the tab buttons.
    LazyColumn(modifier = Modifier.weight(1f)) { item { ConteudoAbaCampo(vm, posicao, bacia, consultandoBacia, registros, tipo, vazaoTexto, veioDoDocumento, acumulacaoTexto, comBomba, fotoRegistro, capturandoFoto) } }
}

@Composable
private fun ColumnScope.AbaEscritorio() {
    val contexto = LocalContext.current
    LazyColumn(Modifier.weight(1f)) { item { ConteudoAbaEscritorio(contexto) } }
}

@Composable
private fun LinhaRegistroCaptacao(vm: CapturaViewModel, r: RegistroCaptacao) {
    // This is kept per row. The first tap arms the deletion and the second one deletes.
    var confirmarExclusao by remember { mutableStateOf(false) }
    // The classification is stored as a string name. Anything other than "INSIGNIFICANTE" is shown
    // as OUTORGA.
    val insignificante = r.classificacao == "INSIGNIFICANTE"
    CartaoItem {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(rotuloTipoCaptacao(r.tipoCaptacao), fontSize = Tipos.corpoPequeno, color = Cores.texto, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(if (insignificante) "CADASTRO" else "OUTORGA", fontSize = Tipos.detalhe, fontWeight = FontWeight.Bold, color = if (insignificante) Cores.bomClaro else Cores.alertaClaro)
        }
        // Sem vazão declarada, não há linha de vazão.
        r.vazaoOuVolume?.let { Spacer(Modifier.height(2.dp)); Mono("%.2f %s".format(it, r.unidade), Cores.textoFraco, 10) }
        r.acumulacaoM3?.let { Spacer(Modifier.height(2.dp)); Mono("acumulação: %.2f m³".format(it), Cores.textoFraco, 10) }
        r.comBomba?.let { Spacer(Modifier.height(2.dp)); Text(if (it) "Com bomba" else "Por gravidade", fontSize = Tipos.detalhe, color = Cores.textoFraco) }
        // Só sinaliza que há foto, sem mostrar o caminho do arquivo.
        r.fotoArquivo?.let { Spacer(Modifier.height(2.dp)); Text("com foto", fontSize = Tipos.detalhe, color = Cores.bomClaro) }
        Spacer(Modifier.height(6.dp))
        // Exclui o registro salvo com um segundo toque de confirmação.
        AcaoTexto(
            if (confirmarExclusao) "confirmar exclusão?" else "excluir",
            Cores.alertaClaro,
            aoClicar = {
                if (confirmarExclusao) {
                    vm.excluirRegistroCaptacao(r)
                    // The flag is reset so a recomposed row does not stay armed.
                    confirmarExclusao = false
                } else {
                    confirmarExclusao = true
                }
            },
        )
    }
}

/**
 * Names not listed here are shown as stored.
 */
private fun rotuloTipoCaptacao(nome: String): String {
    return when (nome) {
        "SUBTERRANEA_OUTRA" -> "Subterrânea — poço escavado/manual/nascente"
        "SUPERFICIAL" -> "Superficial"
        "SUBTERRANEA_POCO_TUBULAR" -> "Subterrânea — poço tubular"
        else -> nome
    }
}


/**
 * Cartão do veredito: cadastro de uso insignificante ou necessidade de outorga.
 */

@Composable
private fun CartaoResultadoUsoInsignificante(r: ResultadoUsoInsignificante) {
    // The same test drives both the title and the positive or negative style of the card.
    val insignificante = r.classificacao == ClassificacaoUso.INSIGNIFICANTE
    CartaoVeredito(
        positivo = insignificante,
    ) {
        Text(
            if (insignificante) "CADASTRO DE USO INSIGNIFICANTE" else "REQUER OUTORGA",
            fontWeight = FontWeight.Bold, fontSize = 15.sp,
            color = Color.White, letterSpacing = 0.5.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Limiar aplicado: ${r.limiar}",
            fontSize = 14.5.sp, lineHeight = 20.sp, color = Color(0xE6FFFFFF),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Base legal: ${r.baseLegal}",
            fontSize = 13.5.sp, lineHeight = 18.sp, color = Color(0xCCFFFFFF),
        )
        // Condições adicionais, exigidas cumulativamente.
        if (r.condicoesAdicionais.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Também precisa, cumulativamente:",
                fontWeight = FontWeight.SemiBold, fontSize = Tipos.corpoPequeno, color = Color.White,
            )
            r.condicoesAdicionais.forEach {
                Text(
                    "• $it",
                    fontSize = 13.5.sp, lineHeight = 18.sp, color = Color(0xE6FFFFFF),
                )
            }
        }
        // Aviso: a classificação é só uma sugestão do app.
        Text(
            "Sugestão do app a partir do valor informado — confirme o enquadramento final com o IGAM antes de protocolar.",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.5.sp, lineHeight = 17.sp, color = Color(0xB3FFFFFF),
        )
    }
}

/** Abre uma URL direto do app (Intent.ACTION_VIEW). `runCatching` para não derrubar o app se
 * nenhum app puder abrir o link. */
private fun abrirLinkNorma(contexto: Context, url: String) {
    runCatching {
        // When no app can handle the link, the failure is swallowed silently and no message is
        // shown.
        contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/** Uma linha da aba Normas e links: nome/descrição curta + link clicável. */
@Composable
private fun NormaLinha(contexto: Context, titulo: String, descricao: String, url: String) {
    CartaoItem {
        Text(titulo, fontSize = 14.5.sp, color = Cores.texto, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(descricao, fontSize = Tipos.explicativo, color = Cores.textoFraco, lineHeight = 15.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            url,
            fontSize = 11.5.sp, color = Cores.bomClaro, textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { abrirLinkNorma(contexto, url) },
        )
    }
}
