/*
 * Lays out the location step as sections stacked in the enclosing lazy list. They are the
 * coordinate suggestion, the Table 4 criteria, the Table 5 restrictions and the study card,
 * followed by the calculate button. Each section receives the view model plus only the states it
 * reads. This composable itself builds just the collapsed summary lines and the button handler.
 * The summaries are recomputed from incidentes, peso and fatores on every recomposition.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.enquadramento.geo.DeteccaoLocacional
import br.com.ixvilix.pericia.enquadramento.norma.CriterioLocacional
import br.com.ixvilix.pericia.enquadramento.norma.plural
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.geo.Coordenadas

/** Miolo do item Localização: sugestão pela coordenada + critério Tabela 4 + restrição Tabela 5 + estudo. */
@Composable
fun LazyItemScope.TelaLocacionalItem(
    incidentes: List<CriterioLocacional>,
    peso: Int,
    regras: Regras,
    coordenada: MutableState<String>,
    lida: Coordenadas.Leitura?,
    antesFoto: (() -> Unit) -> Unit,
    escolherArquivoGeo: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vm: SimulacaoViewModel,
    escolherPacote: ManagedActivityResultLauncher<Array<String>, Uri?>,
    erroImportacaoGeo: MutableState<String?>,
    pacoteInstalado: State<Boolean>,
    deteccao: State<DeteccaoLocacional.Incidencia?>,
    marcados: State<Set<String>>,
    fatores: State<Set<String>>,
    comEia: State<Boolean>,
    avancar: () -> Unit,
) {
                // The only section marked emDestaque, so it stands out from the others that
                // follow.
                Recolhivel(
                    titulo = "SUGESTÃO PELA COORDENADA",
                    resumo = "Digite a coordenada e o app confere as camadas",
                    emDestaque = true
                ) {
                    TelaLocacionalConteudo(
                        coordenada = coordenada,
                        lida = lida,
                        antesFoto = antesFoto,
                        escolherArquivoGeo = escolherArquivoGeo,
                        vm = vm,
                        escolherPacote = escolherPacote,
                        erroImportacaoGeo = erroImportacaoGeo,
                        pacoteInstalado = pacoteInstalado,
                        deteccao = deteccao
                    )
                }

                // With no criteria the summary states peso 0 outright. Otherwise it shows the
                // count, worded by plural, and the peso received as a parameter. For example, 2
                // criteria with peso 3 give the count text followed by "· peso 3".
                Recolhivel(
                    titulo = "CRITÉRIO LOCACIONAL — TABELA 4",
                    resumo = if (incidentes.isEmpty()) "Nenhum marcado · peso 0 · toque se houver"
                             else "${plural(incidentes.size, "marcado", "marcados")} · peso $peso",
                ) {
                    TelaLocacionalCriterios(
                        regras = regras,
                        incidentes = incidentes,
                        vm = vm,
                        marcados = marcados
                    )
                }

                // Counts only the rule set's factors whose id is in the marked set, so a marked id
                // missing from regras.fatores adds nothing. Reading fatores.value here makes this
                // composable recompose when the set changes.
                val nFatores = regras.fatores.count { it.id in fatores.value }
                // Both branches say the class does not change; the marked count is the only
                // difference between them.
                Recolhivel(
                    titulo = "RESTRIÇÃO OU VEDAÇÃO — TABELA 5",
                    resumo = if (nFatores == 0) "Nenhum marcado · não muda a classe"
                             else "${plural(nFatores, "marcado", "marcados")} · não muda a classe",
                ) {
                    TelaLocacionalFatores(
                        regras = regras,
                        vm = vm,
                        fatores = fatores
                    )
                }

                Rotulo("ESTUDO")
                Cartao {
                    TelaLocacionalEia(
                        vm = vm,
                        comEia = comEia
                    )
                }

                Spacer(Modifier.height(18.dp))
                Box(
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    // Keyed on vm and avancar, so the same handler survives recompositions and is
                    // rebuilt only when either of them changes.
                    val aoCalcular: () -> Unit = remember(vm, avancar) {
                        {
                            // avancar runs only when calcularComRetorno returns true. On false the
                            // user stays on this screen.
                            if (vm.calcularComRetorno()) avancar()
                        }
                    }
                    Botao("Calcular enquadramento", primario = true, onClick = aoCalcular)
                }
                Spacer(Modifier.height(28.dp))
}
