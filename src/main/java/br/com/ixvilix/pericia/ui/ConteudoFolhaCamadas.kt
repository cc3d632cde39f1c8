/*
 * Builds the content of the map's layer sheet inside a Compose column. It has a names toggle,
 * three action pills, the user's imported layers, nearby official layers grouped by catalog group,
 * extra catalog groups, and two collapsible sections for offline regions and the position marker.
 * The class keeps no state of its own. Every change goes to the view model, to the State holders
 * passed in by the caller, or through ligarCamada with prefsMapa. Actions that leave the sheet
 * first set painelCamadas to false, so the sheet closes before importing, drawing, framing or
 * selecting.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.ferramentas.IconeGaveta
import br.com.ixvilix.pericia.geo.CamadaComFeicoes
import br.com.ixvilix.pericia.geo.CatalogoCamadas
import br.com.ixvilix.pericia.geo.Geometria
import br.com.ixvilix.pericia.geo.PacoteRegional

// Conteúdo da folha "Camadas" do mapa geral: liga/desliga das camadas
// importadas, das por perto (IDE-Sisema) e das extras.
internal class ConteudoFolhaCamadas(
    private val vm: CapturaViewModel,
    private val lat: Double?,
    private val lon: Double?,
    private val contexto: Context,
    private val nomesNoMapa: State<Boolean>,
    private val antesFoto: (() -> Unit) -> Unit,
    private val escolherArquivo: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val painelCamadas: MutableState<Boolean>,
    private val desenhando: MutableState<Boolean>,
    private val vertices: MutableState<List<DoubleArray>>,
    private val irParaGerenciarCamadas: MutableState<Boolean>,
    private val lidas: State<List<CamadaLida>>,
    private val enquadrar: MutableState<Enquadrar?>,
    private val selecao: MutableState<Selecao?>,
    private val raioMapaM: State<Int>,
    private val camadas: MutableState<List<CamadaComFeicoes>>,
    private val carregando: MutableState<Boolean>,
    private val prefsMapa: SharedPreferences,
    private val pesadasLigadas: MutableState<Set<String>>,
    private val ocultas: MutableState<Set<String>>,
    private val visiveis: Set<String>,
    private val extrasCamadas: State<Set<String>>,
    private val regioesNoMapa: State<List<PacoteRegional.Regiao>>,
    private val mostrarRegioes: MutableState<Boolean>,
    private val marcador: MutableState<MarcadorPosicao>,
) {
    /**
     * Declared as an operator so the caller can invoke the instance like a function. Because it is
     * Composable, every State read below subscribes this content to recomposition.
     */
    @Composable
    operator fun invoke(escopo: ColumnScope) {
        // Reading through the delegate subscribes to nomesNoMapa, so flipping the flag in the view
        // model redraws the switch.
        val nomesLigados by nomesNoMapa
        // The toggle lambda is remembered with vm as its key, so the same instance is reused
        // across recompositions. It sends no value, because the view model flips the flag itself.
        LinhaChave(
            titulo = "Nomes no mapa",
            descricao = "Escreve o nome de pontos e polígonos",
            marcado = nomesLigados,
            aoMudar = remember(vm) { { vm.alternarNomesNoMapa() } },
        )

        // Ações da folha: importar arquivo, desenhar área e ir às cores das camadas.
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AcaoPilula(
                icone = IconeGaveta.IMPORTAR,
                rotulo = "Importar",
                onClick =
                    remember(antesFoto, escolherArquivo) {
                        {
                            painelCamadas.value = false
                            antesFoto { escolherArquivo.launch(arrayOf("*/*")) }
                        }
                    },
            )
            AcaoPilula(
                icone = IconeGaveta.POLIGONO,
                rotulo = "Desenhar",
                onClick =
                    remember {
                        {
                            // Entering drawing mode also clears vertices, so the new polygon
                            // starts empty instead of continuing an earlier one.
                            painelCamadas.value = false
                            desenhando.value = true
                            vertices.value = emptyList()
                        }
                    },
            )
            AcaoPilula(
                icone = IconeGaveta.ENGRENAGEM,
                rotulo = "Cores",
                onClick =
                    remember {
                        {
                            // Only sets the navigation flag. The caller is expected to observe
                            // irParaGerenciarCamadas and move to the colors screen.
                            painelCamadas.value = false
                            irParaGerenciarCamadas.value = true
                        }
                    },
            )
        }

        // Camadas importadas (do usuário), logo abaixo de "MINHAS CAMADAS".
        TituloFolha(texto = "MINHAS CAMADAS")
        // The list is read once into a local, so the empty message and the loop below work on the
        // same snapshot.
        val lidasAtuais = lidas.value
        if (lidasAtuais.isEmpty()) {
            Text(
                text = "Importe um arquivo (KML, KMZ, GeoJSON, GPX, Shapefile .zip, PDF ou foto) ou desenhe no mapa.",
                color = Cores.textoFraco,
                fontSize = Tipos.corpoPequeno,
                lineHeight = 20.sp,
            )
        }
        // Each layer gets four callbacks remembered with the CamadaLida as a key, so a new
        // instance for that layer yields fresh lambdas that capture it.
        lidasAtuais.forEach { lida ->
            val aoAtivar = remember(vm, lida) { { a: Boolean -> vm.definirAtivaCamadaUsuario(lida.camada.id, a) } }
            val aoRotular = remember(vm, lida) { { r: Boolean -> vm.definirRotulosCamadaUsuario(lida.camada.id, r) } }
            val aoEnquadrar =
                remember(lida, vm) {
                    {
                        // Framing switches an inactive layer on first, so the framed area is
                        // actually drawn. It then fits the view to the first component of every
                        // feature pair in the layer.
                        if (!lida.camada.ativa) vm.definirAtivaCamadaUsuario(lida.camada.id, true)
                        enquadrarEm(enquadrar, todosOsPontos(lida.feicoes.map { it.first }))
                        painelCamadas.value = false
                    }
                }
            val aoSelecionar =
                remember(lida) {
                    {
                        // Selection opens on the layer's feature at index 0.
                        selecao.value = Selecao.DoUsuario(lida.camada.id, 0)
                        painelCamadas.value = false
                    }
                }
            LinhaCamadaUsuario(
                lida = lida,
                aoAtivar = aoAtivar,
                aoRotular = aoRotular,
                aoEnquadrar = aoEnquadrar,
                aoSelecionar = aoSelecionar,
            )
        }

        // Camadas oficiais (IDE-Sisema).
        TituloFolha(texto = "CAMADAS DO IDE-SISEMA POR PERTO")
        // The chips below choose the query radius. The view model stores it, and the highlight
        // follows raioMapaM.
        Text(
            text = "Raio no mapa (menor = mais leve). Para usar sem internet, veja \"Sem internet em campo\".",
            fontSize = 12.5.sp,
            color = Cores.textoFraco,
            lineHeight = 17.sp,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per value in RAIOS_MAPA_M, each with weight 1f so they share the row
            // equally. A chip is lit only when its value equals raioMapaM exactly.
            for (r in RAIOS_MAPA_M) {
                ChipPilula(
                    texto = Geometria.formatarDistancia(r.toDouble()),
                    ligado = raioMapaM.value == r,
                    modifier = Modifier.weight(1f),
                    onClick =
                        remember(vm, r) {
                            {
                                vm.definirRaioMapa(r)
                            }
                        },
                )
            }
        }
        // Snapshot of the nearby layers, grouped just below. A layer goes to "restricao" in three
        // cases: its tabela is null, CatalogoCamadas.porTabela finds no entry, or the entry's
        // grupo is null.
        val lista = camadas.value
        // With nothing to show, the text depends on carregando: "Consultando…" while a query runs,
        // otherwise the none-found message.
        if (lista.isEmpty()) {
            Text(
                text =
                    if (carregando.value) {
                        "Consultando…"
                    } else {
                        "Nenhuma camada de restrição encontrada por perto."
                    },
                color = Cores.textoFraco,
                fontSize = Tipos.corpoPequeno,
            )
        }
        // Agrupa pelo catálogo do IDE-Sisema e mostra contagem por grupo.
        // Camadas sem grupo caem em "restricao".
        val porGrupo =
            lista.groupBy { c ->
                val tabela = c.tabela
                (if (tabela == null) "restricao" else CatalogoCamadas.porTabela(tabela)?.grupo) ?: "restricao"
            }
        // Catalog group ids in catalog order, used to sort the groups. A group id missing from the
        // catalog gets indexOf -1 and is sorted before every catalog group.
        val ordemGrupos = CatalogoCamadas.grupos.map { it.id }
        // The bulk actions appear only when there is at least one nearby layer.
        if (lista.isNotEmpty()) {
            // Mudanças em massa: desligar todas, ou ligar só as que não são pesadas.
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reads camadas.value at click time rather than the composition snapshot. This is
                // why remembering the lambda with only prefsMapa as a key still acts on the
                // current list.
                val aoDesligarTodas =
                    remember(prefsMapa) {
                        {
                            camadas.value.forEach {
                                ligarCamada(
                                    prefs = prefsMapa,
                                    pesadasLigadas = pesadasLigadas,
                                    ocultas = ocultas,
                                    camada = it,
                                    ligar = false,
                                )
                            }
                        }
                    }
                AcaoTexto("desligar todas", onClick = aoDesligarTodas)
                // Switches on only the layers for which pesada returns false. Heavy layers keep
                // whatever state they already had.
                val aoLigarLeves =
                    remember(prefsMapa) {
                        {
                            camadas.value
                                .filter { !pesada(it) }
                                .forEach {
                                    ligarCamada(
                                        prefs = prefsMapa,
                                        pesadasLigadas = pesadasLigadas,
                                        ocultas = ocultas,
                                        camada = it,
                                        ligar = true,
                                    )
                                }
                        }
                    }
                AcaoTexto("ligar as leves", onClick = aoLigarLeves)
            }
        }
        // The group name falls back to "Outras" when the id is not in the catalog, for example a
        // "restricao" key with no catalog group.
        porGrupo.entries.sortedBy { ordemGrupos.indexOf(it.key) }.forEach { (grupoId, itens) ->
            val nomeGrupo = CatalogoCamadas.grupos.firstOrNull { it.id == grupoId }?.nome ?: "Outras"
            // Counts members found in visiveis, a plain Set fixed when this instance was built.
            // For example, three layers with one visible gives "Nome · 1 de 3 ligadas".
            val ligadasNoGrupo = itens.count { it.nome in visiveis }
            Text(
                text = "$nomeGrupo · $ligadasNoGrupo de ${itens.size} ligadas",
                fontSize = 12.sp,
                color = Cores.textoFraco,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Layers are sorted by name within each group. The color triple from
            // corDaCamada(chaveDe(c)) is destructured into the three components handed to Color(r,
            // g, b).
            itens.sortedBy { it.nome }.forEach { c ->
                val (cr, cg, cb) = corDaCamada(chaveDe(c))
                val marcado = c.nome in visiveis
                // marcado is part of the remember key, so the captured !marcado always matches the
                // state currently shown. Without that key, a stale lambda would keep sending the
                // same value after each toggle.
                val aoMarcar =
                    remember(prefsMapa, c, marcado) {
                        {
                            ligarCamada(
                                prefs = prefsMapa,
                                pesadasLigadas = pesadasLigadas,
                                ocultas = ocultas,
                                camada = c,
                                ligar = !marcado,
                            )
                        }
                    }
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = aoMarcar)
                            .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 16 dp swatch with rounded corners in the layer's color, matching how it is
                    // painted on the map.
                    Box(
                        modifier =
                            Modifier
                                .size(16.dp)
                                .background(
                                    Color(cr, cg, cb),
                                    RoundedCornerShape(4.dp),
                                ),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(c.nome, color = Cores.texto, fontSize = Tipos.corpoPequeno)
                        // The warning uses a fixed count here: more than 400 vertices. The bulk
                        // "ligar as leves" action decides with pesada instead.
                        if (contagemVertices(c) > 400) {
                            Text(
                                text = "pesada — pode deixar o mapa lento",
                                color = Cores.atencaoClaro,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The switch passes its new value straight to ligarCamada, while tapping the
                    // row sends !marcado. Both paths therefore reach the same state.
                    Switch(
                        checked = marcado,
                        onCheckedChange = {
                            ligarCamada(
                                prefs = prefsMapa,
                                pesadasLigadas = pesadasLigadas,
                                ocultas = ocultas,
                                camada = c,
                                ligar = it,
                            )
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = Cores.bom),
                    )
                }
            }
        }

        // Camadas extras: grupos do catálogo que não vêm ligados por padrão.
        TituloFolha(texto = "CAMADAS EXTRAS")
        // The list below shows only catalog groups whose padrao is false. Default groups never
        // appear here.
        Text(
            text = "Restrição e vedação ficam sempre ligadas. Cada extra pesa um pouco mais.",
            fontSize = 12.5.sp,
            color = Cores.textoFraco,
            lineHeight = 17.sp,
        )
        // The toggle reads extrasCamadas.value at click time and asks for the opposite of the
        // group's current membership. If the group is in the set it is removed, otherwise it is
        // added.
        CatalogoCamadas.grupos.filter { !it.padrao }.forEach { grupo ->
            LinhaChave(
                titulo = grupo.nome,
                descricao = grupo.descricao,
                marcado = grupo.id in extrasCamadas.value,
                aoMudar = remember(vm, grupo, extrasCamadas) { { vm.definirGrupoExtra(grupo.id, grupo.id !in extrasCamadas.value) } },
            )
        }

        // Regiões baixadas para usar o mapa sem internet.
        var abrirOffline by remember { mutableStateOf(false) }
        // abrirOffline lives only in this composition. It starts closed and is lost when the sheet
        // leaves composition.
        CabecalhoRecolhivel(
            texto = "SEM INTERNET EM CAMPO",
            aberto = abrirOffline,
            aoMudar = { abrirOffline = !abrirOffline },
        )
        if (abrirOffline) {
            // The outline toggle appears only when at least one region is on the map. It flips
            // mostrarRegioes directly, without the view model.
            if (regioesNoMapa.value.isNotEmpty()) {
                LinhaChave(
                    titulo = "Mostrar as áreas baixadas",
                    descricao = "Contorno âmbar de cada região com camadas completas no aparelho",
                    marcado = mostrarRegioes.value,
                    aoMudar = remember { { mostrarRegioes.value = !mostrarRegioes.value } },
                )
            }
            // The regions card is shown whenever the section is open. It receives the possibly
            // null lat and lon unchanged.
            CartaoRegioesOffline(
                vm = vm,
                lat = lat,
                lon = lon,
            )
        }

        // Marcador de posição: estilo, cor e círculo de precisão.
        var abrirMarcador by remember { mutableStateOf(false) }
        // Same collapsible pattern as the offline section, with its own local flag.
        CabecalhoRecolhivel(
            texto = "SEU MARCADOR NO MAPA",
            aberto = abrirMarcador,
            aoMudar = { abrirMarcador = !abrirMarcador },
        )
        if (abrirMarcador) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per Estilo entry. The click writes the copied marker into the state
                // before calling gravar, so the saved value is the updated one.
                for (estilo in MarcadorPosicao.Estilo.entries) {
                    ChipPilula(
                        texto = estilo.rotulo,
                        ligado = marcador.value.estilo == estilo,
                        modifier = Modifier.weight(1f),
                        onClick =
                            remember(estilo, contexto) {
                                {
                                    marcador.value = marcador.value.copy(estilo = estilo)
                                    MarcadorPosicao.gravar(contexto, marcador.value)
                                }
                            },
                    )
                }
            }
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One round swatch per value in MarcadorPosicao.CORES. A 3 dp ring marks the
                // swatch whose value equals the marker's current cor.
                for (cor in MarcadorPosicao.CORES) {
                    Box(
                        modifier =
                            Modifier
                                .size(30.dp)
                                .background(Color(cor), RoundedCornerShape(15.dp))
                                .then(
                                    if (marcador.value.cor == cor) {
                                        // The border is added through then before clickable, so
                                        // only the selected swatch gets the ring.
                                        Modifier.border(
                                            3.dp,
                                            Cores.texto,
                                            RoundedCornerShape(15.dp),
                                        )
                                    } else {
                                        Modifier
                                    },
                                ).clickable(
                                    onClick =
                                        remember(cor, contexto) {
                                            {
                                                // As with the style chips, the new color is assigned
                                                // first and then persisted with the context.
                                                marcador.value = marcador.value.copy(cor = cor)
                                                MarcadorPosicao.gravar(contexto, marcador.value)
                                            }
                                        },
                                ),
                    )
                }
            }
            LinhaChave(
                titulo = "Círculo de precisão do GPS",
                descricao = "Mostra a margem de erro em volta do ponto",
                marcado = marcador.value.circuloPrecisao,
                aoMudar =
                    remember(contexto) {
                        {
                            // Flips circuloPrecisao from the current state value and saves the
                            // result. The lambda is keyed only on contexto, but it reads
                            // marcador.value at click time, so it never flips a stale copy.
                            marcador.value =
                                marcador.value.copy(circuloPrecisao = !marcador.value.circuloPrecisao)
                            MarcadorPosicao.gravar(contexto, marcador.value)
                        }
                    },
            )
        }
        // Bottom spacing so the last row does not touch the edge of the sheet.
        Spacer(Modifier.height(8.dp))
    }
}
