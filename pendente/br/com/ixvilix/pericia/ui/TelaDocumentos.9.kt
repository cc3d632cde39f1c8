package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.dados.Documento
import br.com.ixvilix.pericia.documento.ExtratorDocumento
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Condicionantes lidas do anexo: data-base, lista marcável e cadastro com lembrete. */
@Composable
internal fun SecaoCondicionantes(vm: CapturaViewModel, doc: Documento, r: ExtratorDocumento.Resultado) {
    // Keyed by doc.id, so a different document starts with an empty base date. Blank or unparsable
    // text leaves base null.
    var dataBase by rememberSaveable(doc.id) { mutableStateOf("") }
    val base = runCatching {
        LocalDate.parse(dataBase.trim(), FMT_DATA)
    }.getOrNull()

    // Por padrão todas vêm marcadas; você corrige só as exceções.
    val marcadas = remember(doc.id) { mutableStateMapOf<Int, Boolean>() }
    // Data digitada à mão para condicionantes sem prazo definido no parecer.
    val datasDigitadas = remember(doc.id) { mutableStateMapOf<Int, String>() }
    // After an import, this keeps the button disabled and hides the warning, so the same list is
    // not imported twice while this document is shown.
    var cadastradas by remember(doc.id) { mutableStateOf(false) }

    TituloBloco("Condicionantes do anexo")
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = dataBase, onValueChange = { dataBase = it },
            label = { Text("Data do anexo (dd/mm/aaaa)") }, singleLine = true,
            supportingText = { Text("Os prazos do parecer são contados a partir desta data.") },
            modifier = Modifier.fillMaxWidth(),
        )
        r.condicionantes.forEachIndexed { i, c ->
            val prazo = prazoDe(datasDigitadas, base, i, c)
            CartaoItem {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = marcadas[i] != false, // ausente = marcada
                        onCheckedChange = { marcadas[i] = it },
                        colors = CheckboxDefaults.colors(checkedColor = Cores.bom),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Item ${c.numero} · p. ${c.pagina}", color = Cores.textoFraco,
                            fontSize = Tipos.detalhe,
                        )
                        Text(c.descricao, color = Cores.texto, fontSize = Tipos.corpoPequeno, lineHeight = 19.sp)
                        Text(
                            "Prazo no parecer: ${c.prazoTexto ?: "não identificado"}",
                            color = Cores.textoFraco, fontSize = Tipos.detalhe,
                        )
                        if (prazo != null) {
                            Text(
                                "Vence em ${prazo.format(FMT_DATA)}",
                                color = Cores.bomClaro, fontSize = Tipos.corpoPequeno,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            // The manual date field only appears when no due date could be
                            // resolved for this item.
                            OutlinedTextField(
                                value = datasDigitadas[i] ?: "",
                                onValueChange = { datasDigitadas[i] = it },
                                label = { Text("Vencimento do item ${c.numero} (dd/mm/aaaa)") },
                                singleLine = true, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
        // Only checked items with a resolved due date go in; unchecked or undated ones are left
        // out without error.
        val aCadastrar = r.condicionantes.mapIndexedNotNull { i, c ->
            if (marcadas[i] == false) return@mapIndexedNotNull null
            // Uses the same prazoDe call as the card above, so the count on the button matches the
            // "Vence em" dates shown.
            val prazo = prazoDe(datasDigitadas, base, i, c) ?: return@mapIndexedNotNull null
            Condicionante(
                descricao = "Cond. ${c.numero}: ${c.descricao}",
                detalhe = "Prazo no parecer: ${c.prazoTexto ?: "—"} (documento \"${doc.nome}\", p. ${c.pagina})",
                vencimentoMillis = prazo.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                criadaEm = System.currentTimeMillis(),
            )
        }
        // Counts checked items that get no reminder. With 5 items, 1 unchecked and 3 with a due
        // date, this is 4 - 3 = 1.
        val semData = r.condicionantes.indices.count { marcadas[it] != false } - aCadastrar.size
        BotaoLargo(
            texto = if (cadastradas) "Cadastradas em Condicionantes e prazos" else "Cadastrar ${aCadastrar.size} com lembrete",
            icone = true,
            ativo = aCadastrar.isNotEmpty() && !cadastradas,
        ) {
            // Imports the list built in this composition, matching the count shown on the button.
            vm.importarCondicionantes(aCadastrar)
            cadastradas = true
        }
        if (semData > 0 && !cadastradas) {
            Text(
                "$semData marcada(s) sem data de prazo ficam de fora (ex.: \"durante a vigência\"). " +
                    "Digite a data para incluí-las.",
                color = Cores.atencaoClaro, fontSize = Tipos.detalhe, lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Used both to parse typed dates and to display due dates, so both use the same day/month/year
 * format.
 */
internal val FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
