package br.com.ixvilix.pericia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.documento.ConferenciaPoligonal
import br.com.ixvilix.pericia.geo.CircunscricaoHidrografica
import br.com.ixvilix.pericia.geo.ConsultaOnline
import br.com.ixvilix.pericia.geo.EnquadramentoCursoDagua
import br.com.ixvilix.pericia.geo.PacoteRegional
import br.com.ixvilix.pericia.geo.Restricao

/**
 * O item de conteúdo do ponto no relatório: bacia, curso d'água mais próximo,
 * camadas de restrição, camadas não consultadas, quem licencia e, por fim, as
 * seções de bases públicas e de regiões offline.
 */
class TelaRelatorioPontoItem(
    private val contexto: Context,
    private val vm: CapturaViewModel,
    /** (lat, lon) do ponto descrito pelo relatório de camadas. */
    private val ponto: Pair<Double, Double>,
    private val latPonto: Double,
    private val lonPonto: Double,
    private val bacia: State<CircunscricaoHidrografica.Info?>,
    private val consultando: State<Boolean>,
    private val relatorio: State<List<Restricao>?>,
    private val naoConsultadas: State<List<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
    Column(Modifier.padding(horizontal = 16.dp), Arrangement.Top, Alignment.Start) {
        /* --- A BACIA (CIRCUNSCRIÇÃO HIDROGRÁFICA) DO PONTO: sigla e nome,
           com o link para o comitê no portal do IGAM. */
        Rotulo("BACIA / CIRCUNSCRIÇÃO HIDROGRÁFICA")
        bacia.value.let { b ->
            if (b == null) Text(
                // sem CH neste ponto: fora de qualquer unidade mapeada, ou a
                // consulta ainda não terminou.
                "Fora de qualquer CH mapeada, ou ainda consultando.",
                color = Cores.textoFraco, fontSize = 13.5.sp,
            ) else {
                Text(
                    "${b.sigla} — ${b.nome.substringAfter(": ").ifBlank { b.nome }}",
                    color = Cores.bomClaro, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // a página do comitê no portal do IGAM é montada a partir da
                // sigla da CH, em minúsculas.
                val abrirComite = remember(contexto, b) {
                    {
                        abrirLink(contexto, "https://comites.igam.mg.gov.br/${b.sigla.lowercase()}")
                    }
                }
                Text(
                    "contato oficial do comitê (IGAM) ↗",
                    modifier = Modifier.clickable(onClick = abrirComite),
                    color = Cores.bomClaro, fontSize = 12.5.sp,
                )
            }
        }

        /* --- CURSO D'ÁGUA MAIS PRÓXIMO + CLASSE DE ENQUADRAMENTO. */
        Rotulo("CURSO D'ÁGUA MAIS PRÓXIMO (ENQUADRAMENTO)")
        val trecho by vm.cursoDagua.collectAsState()
        val buscando by vm.consultandoCursoDagua.collectAsState()
        trecho.let { t ->
            when {
                // Checked first, so a previous stretch is hidden while a new query runs instead of
                // showing stale data next to the new point.
                buscando -> Text(
                    "Consultando o enquadramento da CH…",
                    color = Cores.textoFraco, fontSize = 13.5.sp,
                )
                t != null -> {
                    // classe e nome do trecho; sem nome na base, diz isso.
                    Text(
                        "${EnquadramentoCursoDagua.rotuloClasse(t.classe)} — " +
                            (t.nome ?: "curso d'água sem nome na base"),
                        color = Cores.bomClaro, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // listOfNotNull drops a missing act, status or criterion, so no empty " · "
                    // separators appear. The distance is always the first item.
                    Text(
                        listOfNotNull(
                            "a ${ConferenciaPoligonal.fmtDist(t.distanciaM)} daqui",
                            t.ato,
                            t.situacao?.let { "situação: $it" },
                            t.criterio,
                        ).joinToString(" · "),
                        color = Cores.textoFraco, fontSize = 12.5.sp, lineHeight = 17.sp,
                    )
                    Text(
                        "Igam/IDE-Sisema, camada de enquadramento da ${t.ch}, ao vivo. " +
                            "Confira o trecho no mapa: o mais próximo pode não ser o curso d'água que interessa.",
                        color = Cores.textoFraco, fontSize = 11.5.sp, lineHeight = 15.sp,
                    )
                }
                // Reached only when no stretch came back, so a stretch that did arrive is still
                // shown even without a CH.
                bacia.value == null -> Text(
                    "Sem CH para este ponto.", color = Cores.textoFraco, fontSize = 13.sp,
                )
                // sem trecho: nenhum dentro do raio, ou a consulta ao vivo falhou.
                else -> Text(
                    "Nenhum trecho enquadrado até 1 km, ou sem internet agora " +
                        "(esta consulta é só ao vivo).",
                    color = Cores.textoFraco, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        }

        /* --- RELATÓRIO DAS CAMADAS DE RESTRIÇÃO: uma linha por camada. */
        Rotulo("CAMADAS DE RESTRIÇÃO E VEDAÇÃO")
        when {
            // The loading text appears only while there is no report yet. A report that already
            // arrived keeps showing during a new query.
            consultando.value && relatorio.value == null -> Text(
                "Consultando todas as camadas…", color = Cores.textoFraco, fontSize = 13.5.sp,
            )
            // An empty list counts the same as no answer. If the query is still running and the
            // report is already an empty list, this text shows instead of the loading text.
            relatorio.value.isNullOrEmpty() -> Text(
                "Nenhuma camada respondeu — pacote de camadas não instalado, ou nenhuma " +
                    "camada cobre esta região.",
                color = Cores.textoFraco, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
            else -> {
                // as linhas usam o ponto consultado, e as camadas de município
                // licenciador ficam de fora desta lista.
                val (latP, lonP) = ponto
                // The branches above already handled null and empty, so the report is non-null
                // here. After the filter nothing may remain, and then no rows are drawn.
                relatorio.value!!.filterNot { ehMunicipioLicencia(it) }.forEach { r ->
                    LinhaRestricaoRelatorio(r, latP, lonP)
                }
            }
        }

        // o que NÃO foi consultado não pode ser lido como ausência de
        // restrição: lista as camadas e, se houver, o motivo da última falha.
        if (!consultando.value && naoConsultadas.value.isNotEmpty())
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(Cores.atencao.copy(alpha = 0.25f), RoundedCornerShape(Raios.compacto))
                    .padding(10.dp)
            ) {
                Text(
                    "Não consultadas agora (${naoConsultadas.value.size})",
                    color = Cores.atencaoClaro, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    naoConsultadas.value.joinToString(" · "), color = Cores.texto, fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
                Text(
                    "Não responderam ao vivo e não estão no pacote do app nem numa " +
                        "região baixada completa. Ausência delas aqui NÃO é 'sem " +
                        "restrição': consulte de novo com sinal ou baixe a região.",
                    color = Cores.textoFraco, fontSize = 11.5.sp, lineHeight = 15.sp,
                )
                // UMA linha com o motivo da última falha — não por camada.
                ConsultaOnline.ultimaFalha?.let { causa ->
                    Text(
                        "Motivo provável: ${PacoteRegional.motivoDaFalha(causa)}.",
                        color = Cores.textoFraco, fontSize = 11.5.sp, lineHeight = 15.sp,
                    )
                }
            }

        /* --- QUEM LICENCIA AQUI? */
        Rotulo("QUEM LICENCIA AQUI?")
        // The remembered lambda is kept as one instance per context across recompositions.
        QuemLicencia(vm, relatorio.value, consultando.value, run {
            val ctx = contexto
            remember(ctx) { { url: String -> abrirLink(ctx, url) } }
        })

        // These sections use the report's point (latPonto, lonPonto), the same one the restriction
        // rows above use.
        SecaoBasesPublicas(vm, latPonto, lonPonto)
        Spacer(Modifier.height(16.dp))
        CartaoRegioesOffline(vm, latPonto, lonPonto)
        Spacer(Modifier.height(10.dp))
        CartaoAtualizacaoCamadas(vm)
        Spacer(Modifier.height(24.dp))
    }
    }
}
