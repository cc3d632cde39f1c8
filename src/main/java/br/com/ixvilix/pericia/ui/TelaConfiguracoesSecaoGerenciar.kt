package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.ixvilix.pericia.geo.CamadaInfo

// Seção de camadas da TelaConfiguracoes: botão para gerenciar as camadas,
// botão de recarregar o pacote e o resumo do conteúdo carregado.
class TelaConfiguracoesSecaoGerenciar(
    private val irParaCamadas: MutableState<Boolean>,
    private val vm: CapturaViewModel,
    private val camadas: State<List<CamadaInfo>>,
    private val versao: State<String?>,
) {

    /**
     * An extension on ColumnScope, so it can only be called inside a parent Column, which stacks
     * these blocks.
     */
    @Composable
    fun ColumnScope.Conteudo() {
        Column(Modifier.fillMaxWidth()) {
            // This only sets the shared flag to true; nothing in this section sets it back.
            BotaoLargo("Gerenciar camadas (suas camadas e as do pacote)",
                primario = true,
                onClick = { irParaCamadas.value = true })
            Spacer(Modifier.height(8.dp))
            // abrirPacote is called before the notice is posted, so the notice appears once the
            // reload has been requested.
            BotaoLargo("Recarregar pacote", onClick = {
                vm.abrirPacote()
                vm.avisar("Recarregando o pacote de camadas…")
            })
            Text(
                "Use depois de copiar um pacote novo para o aparelho — sem " +
                    "isto, o app só lê o arquivo de novo ao reabrir.",
                modifier = Modifier.padding(top = 6.dp),
                color = Cores.textoFraco, fontSize = 12.5.sp,
                lineHeight = 17.sp
            )
        }
        // Reading camadas.value here makes the section recompose when the layer list changes; an
        // empty list means nothing is loaded and shows the setup steps instead of the summary.
        val lista = camadas.value
        if (lista.isEmpty()) {
            CartaoPainel(Modifier.padding(16.dp)) {
                Text("Nenhum pacote de camadas carregado.",
                    fontSize = Tipos.corpoPequeno)
                Text(
                    "Gere com ferramentas/montar-pacote.sh, copie a pasta pacote/ " +
                        "inteira para dentro do Android/data/br.com.ixvilix." +
                        "pericia/files/ e toque em “Recarregar pacote” acima.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = Cores.textoFraco, fontSize = Tipos.explicativo
                )
            }
        } else {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // Versão "exemplo" não é dado do IDE-Sisema: avisar em
                // destaque para ninguém usar em campo como se fosse oficial.
                if (versao.value == "exemplo") {
                    // Only the exact version "exemplo" shows this banner; a null version or any
                    // other string shows the plain summary.
                    Column(
                        Modifier.fillMaxWidth().padding(bottom = 12.dp)
                            .background(Cores.atencao, RoundedCornerShape(Raios.compacto))
                            .padding(12.dp)
                    ) {
                        Text("EXEMPLO EMPACOTADO — NÃO É DADO DO IDE-SISEMA",
                            color = Color.White, fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Nenhum pacote oficial foi instalado, então o app " +
                                "carregou este exemplo fictício só para mostrar " +
                                "como o alerta de restrição funciona. Gere o pacote " +
                                "real com ferramentas/montar-pacote.sh antes de usar " +
                                "em campo.",
                            color = Color(0xE6FFFFFF),
                            fontSize = Tipos.explicativo,
                            lineHeight = 16.sp
                        )
                    }
                }
                // detalhes escondidos por padrão; a linha resumo mostra
                // versão e quantidade de camadas
                var detalhesAbertos by rememberSaveable { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null version shows as "—", giving a line like "Versão — · 3 camadas"; the
                    // count is the size of the list read above.
                    Text(
                        "Versão ${versao.value ?: "—"} · ${lista.size} camadas",
                        modifier = Modifier.weight(1f), color = Cores.bomClaro,
                        fontSize = Tipos.corpoPequeno,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The open/closed choice is kept with rememberSaveable, so it survives
                    // rotation and process recreation, and it starts closed.
                    AcaoTexto(if (detalhesAbertos) "ocultar detalhes" else "ver detalhes",
                        onClick = { detalhesAbertos = !detalhesAbertos },
                    )
                }
                if (detalhesAbertos) {
                    Spacer(Modifier.height(10.dp))
                    for (camada in lista) {
                        Column(Modifier.padding(bottom = 12.dp)) {
                            Text(camada.nome, color = Cores.texto,
                                fontSize = Tipos.corpoPequeno)
                            val raio = camada.raioM
                            // A null raioM leaves the radius out entirely, and toInt() truncates
                            // instead of rounding, so 250.9 shows as "raio 250 m".
                            val rotuloRaio = if (raio != null)
                                " · raio ${raio.toInt()} m" else ""
                            Mono(
                                "${camada.fonte} · extraído ${camada.dataExtracao} " +
                                    "· simplificação ${camada.toleranciaM} m" +
                                    rotuloRaio,
                                color = Cores.textoFraco, tamanho = 10
                            )
                        }
                    }
                }
            }
        }
    }
}
