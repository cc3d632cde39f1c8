/*
 * Builds a two-tab Compose screen about water intake: one tab classifies a field-measured intake
 * as insignificant use or as needing a grant, and the other lists legal references with links.
 * TelaRecursosHidricos keeps the chosen tab in saveable state. AbaCampo collects the position,
 * basin, basin-query flag and saved records from CapturaViewModel flows and holds the form state.
 * ConteudoAbaCampo parses the typed numbers, asks UsoInsignificante for a verdict and saves
 * records through the view model. While a photo is being taken, the capture composable replaces
 * the whole form.
 */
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.dados.RegistroCaptacao
import br.com.ixvilix.pericia.geo.CircunscricaoHidrografica
import br.com.ixvilix.pericia.geo.UsoInsignificante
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
    // Holds the tab index: 0 is the field calculation and 1 is the norms list. rememberSaveable
    // keeps it across configuration changes.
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
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                BotaoLargo(texto = "Calcular a captação", primario = aba == 0, onClick = { aba = 0 })
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                BotaoLargo(texto = "Normas e links", primario = aba == 1, onClick = { aba = 1 })
            }
        }
        // Only 0 selects the field tab, so any other value falls through to the norms tab.
        if (aba == 0) AbaCampo(vm) else AbaEscritorio()
    }
}

@Composable
private fun ColumnScope.AbaCampo(vm: CapturaViewModel) {
    // Each flow is read with collectAsState, so every emission recomposes the tab with the new
    // position, basin, query flag or record list.
    val posicao by vm.estadoCampo.posicao.collectAsState()
    val bacia by vm.bacia.collectAsState()
    val consultandoBacia by vm.consultandoBacia.collectAsState()
    val registros by vm.registrosCaptacao.collectAsState()

    // Consulta a bacia hidrográfica da posição atual conforme o usuário anda.
    AoAndar(vm) { lat, lon -> vm.consultarBaciaHidrografica(lat, lon) }

    // The form values use rememberSaveable, so typed text, the chosen type and the pump answer
    // survive activity recreation.
    val tipo = rememberSaveable { mutableStateOf(TipoCaptacao.SUPERFICIAL) }
    val vazaoTexto = rememberSaveable { mutableStateOf("") }
    val acumulacaoTexto = rememberSaveable { mutableStateOf("") }
    // null = ainda não informado.
    val comBomba = rememberSaveable { mutableStateOf<Boolean?>(null) }
    val veioDoDocumento = rememberSaveable { mutableStateOf<String?>(null) } // null = digitado à mão; senão a origem do documento

    // Documento → campo: pré-preenche a vazão com o valor enviado por um documento, guardando a origem.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the tab enters composition. The value is consumed
        // under the key "recursos_hidricos", and when one is present it forces the surface type.
        // For example, 1.5 is formatted as "1.50" under Locale.US, giving a dot whatever the
        // device locale. The replace then turns it into "1,50", which numeroDigitado reads back as
        // 1.5.
        vm.consumirValor("recursos_hidricos")?.let { valor ->
            tipo.value = TipoCaptacao.SUPERFICIAL
            vazaoTexto.value = String.format(Locale.US, "%.2f", valor.valor).replace('.', ',')
            veioDoDocumento.value = valor.origem
        }
    }

    // Foto de registro (opcional) da captação.
    val fotoRegistro = remember { mutableStateOf<File?>(null) }
    // The photo file and this flag use plain remember, so unlike the form fields they are lost if
    // the activity is recreated.
    val capturandoFoto = remember { mutableStateOf(false) }

    // While capturing, only the capture composable is emitted. Both callbacks clear the flag, and
    // only aoCapturar also stores the file.
    if (capturandoFoto.value) {
        CapturaFotoMinima(
            rotulo = "captacao_temp",
            aoCapturar = { arquivo -> fotoRegistro.value = arquivo; capturandoFoto.value = false },
            aoFechar = { capturandoFoto.value = false },
        )
        // The early return skips the LazyColumn, so the form is not composed during capture.
        return
    }

    // The whole form is one LazyColumn item, so it scrolls as a single block in the space left
    // below the header and tab row. The MutableState holders are passed down so the child writes
    // straight back into this tab's state.
    LazyColumn(modifier = Modifier.weight(1f)) { item { ConteudoAbaCampo(vm, posicao, bacia, consultandoBacia, registros, tipo, vazaoTexto, veioDoDocumento, acumulacaoTexto, comBomba, fotoRegistro, capturandoFoto) } }
}

@Composable
private fun ColumnScope.AbaEscritorio() {
    val contexto = LocalContext.current
    // The context is read here in composition so that link clicks can capture it later.
    LazyColumn(Modifier.weight(1f)) { item { ConteudoAbaEscritorio(contexto) } }
}

@Composable
private fun LinhaRegistroCaptacao(vm: CapturaViewModel, r: RegistroCaptacao) {
    // Deletion takes two taps. The first arms this per-row flag, and the second calls
    // excluirRegistroCaptacao and disarms it.
    var confirmarExclusao by remember { mutableStateOf(false) }
    // The classification is stored as the enum name string (saved from r.classificacao.name
    // below). Any value other than "INSIGNIFICANTE" is shown as OUTORGA.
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
            onClick = {
                if (confirmarExclusao) {
                    vm.excluirRegistroCaptacao(r)
                    confirmarExclusao = false
                } else {
                    confirmarExclusao = true
                }
            },
        )
    }
}

/**
 * Maps TipoCaptacao names to display labels. It also serves stored record strings, and any name
 * not listed is shown unchanged.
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
    // The same flag picks both the card's positive style and the headline text.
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
    // Any exception from startActivity is discarded, so a link that cannot be opened simply does
    // nothing, with no message to the user.
    runCatching {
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
        // Only the URL text is clickable, not the whole card.
        Text(
            url,
            fontSize = 11.5.sp, color = Cores.bomClaro, textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { abrirLinkNorma(contexto, url) },
        )
    }
}

/** Texto digitado com vírgula ou ponto decimal; vazio ou ilegível dá null. */
private fun numeroDigitado(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

/**
 * Aba de campo: a bacia da posição, o tipo e a vazão da captação, o veredito pela DN CERH-MG
 * 09/2004, a foto opcional, o registro e a lista dos registros salvos.
 */
@Composable
private fun ConteudoAbaCampo(
    vm: CapturaViewModel,
    posicao: EstadoCampo.Posicao,
    bacia: CircunscricaoHidrografica.Info?,
    consultandoBacia: Boolean,
    registros: List<RegistroCaptacao>,
    tipo: MutableState<TipoCaptacao>,
    vazaoTexto: MutableState<String>,
    veioDoDocumento: MutableState<String?>,
    acumulacaoTexto: MutableState<String>,
    comBomba: MutableState<Boolean?>,
    fotoRegistro: MutableState<File?>,
    capturandoFoto: MutableState<Boolean>,
) {
    // The unit follows the type: L/s for surface intake and m³/day for both groundwater types.
    val superficial = tipo.value == TipoCaptacao.SUPERFICIAL
    val unidade = if (superficial) "L/s" else "m³/dia"
    // Both comma and dot are accepted, but mixed separators fail. For example, "1.234,5" becomes
    // "1.234.5", which does not parse, so vazao is null.
    val vazao = numeroDigitado(vazaoTexto.value)
    // Accumulation is read only for surface intake. Text left in the field after switching to a
    // groundwater type is ignored.
    val acumulacao = if (superficial) numeroDigitado(acumulacaoTexto.value) else null
    // With no parsable flow there is no result, which hides the verdict card and disables saving.
    // The surface classifier gets the basin code, or null when no basin is known. The groundwater
    // classifier gets only whether the well is tubular.
    val resultado = vazao?.let {
        if (superficial) UsoInsignificante.classificarSuperficial(it, acumulacao, bacia?.sigla)
        else UsoInsignificante.classificarSubterranea(it, tipo.value == TipoCaptacao.SUBTERRANEA_POCO_TUBULAR)
    }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Rotulo("BACIA DO PONTO")
        Text(
            when {
                !posicao.temPosicao -> "Sem posição do GPS: vale o limiar geral."
                consultandoBacia -> "Consultando a bacia…"
                // Given a name such as "X: Rio Y", this shows "Rio Y". Without ": ",
                // substringAfter returns the whole name, and ifBlank falls back to the full name
                // when nothing follows the separator.
                bacia != null -> "${bacia.sigla} — ${bacia.nome.substringAfter(": ").ifBlank { bacia.nome }}"
                else -> "Bacia não encontrada: vale o limiar geral."
            },
            color = Cores.texto, fontSize = Tipos.corpoPequeno,
        )
        Rotulo("TIPO DE CAPTAÇÃO")
        // One chip is drawn per enum entry, so every TipoCaptacao value gets a choice labeled by
        // rotuloTipoCaptacao.
        TipoCaptacao.entries.forEach { t ->
            ChipPilula(rotuloTipoCaptacao(t.name), tipo.value == t, Modifier.fillMaxWidth()) { tipo.value = t }
        }
        // Any edit clears veioDoDocumento, so the document origin note disappears once the user
        // types over the pre-filled value.
        OutlinedTextField(
            value = vazaoTexto.value,
            onValueChange = { vazaoTexto.value = it; veioDoDocumento.value = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (superficial) "Vazão captada ($unidade)" else "Volume captado ($unidade)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        veioDoDocumento.value?.let { Text("Valor do documento: $it", color = Cores.textoFraco, fontSize = Tipos.detalhe) }
        if (superficial) {
            OutlinedTextField(
                value = acumulacaoTexto.value,
                onValueChange = { acumulacaoTexto.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Acumulação em barramento (m³), se houver") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        Rotulo("BOMBEAMENTO")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // comBomba stays null until a chip is tapped. In that case neither chip is selected
            // and null is saved with the record.
            ChipPilula("Com bomba", comBomba.value == true, Modifier.weight(1f)) { comBomba.value = true }
            ChipPilula("Por gravidade", comBomba.value == false, Modifier.weight(1f)) { comBomba.value = false }
        }
        resultado?.let { CartaoResultadoUsoInsignificante(it) }
        BotaoLargo(
            if (fotoRegistro.value != null) "Trocar a foto da captação" else "Foto da captação (opcional)",
            secundario = true, onClick = { capturandoFoto.value = true },
        )
        // The button is enabled only with a verdict and a GPS fix. lat and lon are then read with
        // !! on the basis that temPosicao is true.
        BotaoLargo("Salvar registro", primario = true, enabled = resultado != null && posicao.temPosicao) {
            // The click re-checks the result captured in this composition before saving.
            val r = resultado ?: return@BotaoLargo
            vm.salvarRegistroCaptacao(
                fotoRegistro.value, posicao.lat!!, posicao.lon!!, posicao.precisaoM, tipo.value.name,
                vazao, unidade, comBomba.value, r.classificacao.name, r.baseLegal, acumulacao,
            )
            // Only the photo is cleared after saving, so the next record starts without it while
            // the typed fields are kept.
            fotoRegistro.value = null
        }
        if (!posicao.temPosicao) Text("O registro leva a posição do GPS: aguarde o sinal.", color = Cores.textoFraco, fontSize = Tipos.detalhe)
        // The header shows the count and is omitted when the list is empty.
        if (registros.isNotEmpty()) Rotulo("REGISTROS SALVOS (${registros.size})")
        registros.forEach { LinhaRegistroCaptacao(vm, it) }
        Spacer(Modifier.height(24.dp))
    }
}

/** Aba de escritório: as normas do uso insignificante e da outorga, com os links oficiais. */
@Composable
private fun ConteudoAbaEscritorio(contexto: Context) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The thresholds in these descriptions are fixed display text. They are not read from
        // UsoInsignificante, so changing one does not change the other.
        NormaLinha(contexto, "DN CERH-MG nº 09/2004", "Usos insignificantes: até 1 L/s (0,5 L/s no norte), acumulação até 5.000 m³ (3.000 m³), subterrânea até 10 m³/dia.", "https://www.siam.mg.gov.br/sla/")
        NormaLinha(contexto, "Lei Estadual nº 13.199/1999", "Política Estadual de Recursos Hídricos: a outorga e o cadastro de usos.", "https://www.almg.gov.br/legislacao-mineira/")
        NormaLinha(contexto, "Decreto Estadual nº 47.705/2019", "Normas e procedimentos da outorga de direito de uso de recursos hídricos em MG.", "https://www.almg.gov.br/legislacao-mineira/")
        NormaLinha(contexto, "IGAM — outorga e uso insignificante", "Pedido de outorga e cadastro de uso insignificante pelo sistema do IGAM.", "https://igam.mg.gov.br/")
        Spacer(Modifier.height(24.dp))
    }
}
