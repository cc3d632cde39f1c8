/*
 * Builds a static "about" screen in Compose: a header with a back action above a scrollable column
 * of section labels, paragraphs, a warning card, a version card and tappable link rows. The only
 * computed value is the app's version name, read once from the package manager and kept with
 * remember; everything else is fixed text. The Context taken at the top is passed down to each
 * link row, which starts an ACTION_VIEW intent when its address is tapped. The private helpers
 * only lay out and style text; they hold no state and can be called in any order.
 */
package br.com.ixvilix.pericia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TelaSobre(voltar: () -> Unit) {
    // Read once here and handed to LinhaLink as a plain parameter, because LinhaLink takes the
    // Context as an argument and does not read LocalContext itself.
    val contexto = LocalContext.current
    // remember has no keys, so the package query runs when the screen enters composition and not
    // on every recomposition. runCatching absorbs the exception getPackageInfo throws for an
    // unknown package, and the elvis covers a null versionName. For example, "1.4.2" shows as
    // "Versão 1.4.2", while either failure shows "Versão —".
    val versao = remember {
        runCatching {
            contexto.packageManager.getPackageInfo(contexto.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }

    // The background comes before the insets padding, so the color fills the whole window,
    // including under the system bars. Only the content is pushed inside the safe drawing area.
    Column(
        Modifier.fillMaxSize().background(Cores.fundo).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Placed outside the scrolling column, so the title and the voltar callback stay fixed
        // while the body scrolls.
        Cabecalho("Sobre o Chão Geo MG", voltar)

        // weight(1f) gives this column the height left below the header, which is the bounded
        // height verticalScroll needs. Because padding comes after verticalScroll, the 24dp bottom
        // gap belongs to the scrolled content and appears only at the end of the list.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // The version card is the first item in the scrolling body and receives either the
            // version name or the dash fallback.
            CartaoDestaque(versao)

            Rotulo("O QUE É")
            TextoBloco(
                "O Chão Geo MG é um kit de campo para vistoria e perícia ambiental em Minas Gerais: " +
                    "fotografia com coordenada e hash, mapa com camadas públicas, leitura de documentos, " +
                    "ferramentas de medição e o laudo técnico-fotográfico em PDF.",
            )
            TextoBloco(
                "Feito para consultores, peritos e empresas que acompanham o próprio empreendimento — " +
                    "não para o público em geral nem para decidir sozinho um processo de licenciamento.",
            )

            Rotulo("COMO USAR")
            TextoBloco(
                "Comece fotografando ou lendo um documento (PDF do processo): o app localiza a " +
                    "coordenada, monta o mapa e sugere as ferramentas certas. Cada resultado mostra a " +
                    "fonte pública de onde saiu. O botão ⓘ, no topo de cada ferramenta, explica exatamente " +
                    "o que ela faz e o que ela NÃO faz — leia antes de usar o resultado num laudo.",
            )
            TextoBloco(
                "O dado da sua perícia (fotos, coordenadas, sessões, laudo) fica só no aparelho até você " +
                    "mesmo decidir exportar ou compartilhar. Sem conta, sem anúncio, sem nuvem. A política " +
                    "de privacidade completa está no site do projeto (link abaixo).",
            )

            Rotulo("LIMITAÇÕES — LEIA ANTES DE USAR NUM PROCESSO")
            // This paragraph uses the tinted CartaoAviso instead of TextoBloco, so the disclaimer
            // stands out from the surrounding body text.
            CartaoAviso(
                "Este aplicativo NÃO é um sistema oficial da SEMAD, da FEAM, do IEF, do IGAM nem de " +
                    "qualquer outro órgão do Governo de Minas Gerais. É uma ferramenta independente, " +
                    "feita por fora do expediente, que só reúne e calcula em cima de dado público.",
            )
            TextoBloco(
                "Os indícios de restrição, os enquadramentos, os cálculos e as distâncias são " +
                    "estimativas de campo, sujeitas à precisão do GNSS do aparelho e à data de extração de " +
                    "cada camada (sempre indicada). Eles NÃO substituem a análise técnica nem a decisão do " +
                    "órgão ambiental, e não têm validade jurídica por si só. Cada ferramenta declara o " +
                    "próprio limite no botão ⓘ — é sempre a fonte mais atual sobre o que aquele número quer dizer.",
            )
            TextoBloco(
                "Quem mantém o projeto é servidor da FEAM. Por isso: só dado público entra no app, " +
                    "nenhuma informação interna ou de processo em análise, e nenhum vínculo com o cargo " +
                    "aparece dentro da ferramenta. É uma iniciativa pessoal, fora do expediente, sem uso " +
                    "de informação de trabalho.",
            )

            Rotulo("COLABORATIVO")
            TextoBloco(
                "O Chão Geo MG nasce e cresce do uso de campo: cada ferramenta, tela ou correção vem " +
                    "de uma situação real ou de um pedido de quem usa. Encontrou algo errado, confuso ou " +
                    "que falta? A mensagem abaixo chega direto a quem mantém o projeto.",
            )
            // The mailto scheme makes ACTION_VIEW open whichever email app handles it. The third
            // argument is only the label shown; the fourth is what actually opens.
            LinhaLink(contexto, "Enviar sugestão ou correção por e-mail", "contato@projeto-exemplo.example", "mailto:contato@projeto-exemplo.example")

            Rotulo("SITE, AJUDA E PRIVACIDADE")
            LinhaLink(contexto, "Como usar o Chão Geo MG (site)", "projeto-exemplo.example", "https://www.projeto-exemplo.example/chao-geo-mg")
            LinhaLink(contexto, "Política de privacidade", "projeto-exemplo.example", "https://www.projeto-exemplo.example/privacidade-chao-geo-mg")

            Rotulo("DE ONDE VÊM OS DADOS")
            TextoBloco(
                "Nenhuma regra é inventada: cada norma citada no app vem do texto oficial (decreto, " +
                    "deliberação normativa, resolução), sempre com a referência exata no ⓘ da ferramenta. As " +
                    "camadas de mapa e as bases geográficas vêm de fontes públicas — principalmente a " +
                    "Infraestrutura de Dados Espaciais do SISEMA (IDE-Sisema) e o OpenStreetMap — baixadas " +
                    "numa data que o laudo sempre registra, porque um retrato do dado não é a base viva do órgão.",
            )

            Rotulo("CANAIS OFICIAIS — PARA UMA RESPOSTA QUE VALHA")
            TextoBloco("Para confirmar qualquer indício deste app, ou para tratar de um processo de verdade, use sempre um canal oficial do órgão ambiental:")
            // Each official channel is its own LinhaLink row, so adding or removing a channel is a
            // single call. The shown label and the opened URL are separate arguments and are not
            // checked against each other.
            LinhaLink(contexto, "Sistema de Decisões (consulta de licenciamento)", "sistemas.meioambiente.mg.gov.br", "https://sistemas.meioambiente.mg.gov.br/licenciamento/site/consulta-licenca")
            LinhaLink(contexto, "EcoSistemas — acesso visitante (acompanhar processo)", "ecosistemas.meioambiente.mg.gov.br", "https://ecosistemas.meioambiente.mg.gov.br/sla/#/acesso-visitante")
            LinhaLink(contexto, "IDE-Sisema (geoportal de camadas públicas)", "idesisema.meioambiente.mg.gov.br", "https://idesisema.meioambiente.mg.gov.br")
            LinhaLink(contexto, "SIAM (legislação ambiental de Minas Gerais)", "siam.mg.gov.br", "https://www.siam.mg.gov.br")
            LinhaLink(contexto, "FEAM", "feam.br", "https://feam.br")
            LinhaLink(contexto, "IEF — Instituto Estadual de Florestas", "ief.mg.gov.br", "https://www.ief.mg.gov.br")
            LinhaLink(contexto, "IGAM — Instituto Mineiro de Gestão das Águas", "igam.mg.gov.br", "https://igam.mg.gov.br")
            LinhaLink(contexto, "Denúncia ambiental (canal oficial, anônimo)", "ecosistemas.meioambiente.mg.gov.br", "https://ecosistemas.meioambiente.mg.gov.br/sisden-ui/denunciaAnonima")

            Rotulo("DIREITOS")
            TextoBloco("© 2026 Estúdio Exemplo. Todos os direitos reservados sobre o código, os textos e os ícones. As bibliotecas de terceiros usadas pelo app seguem as próprias licenças.")

            // Adds extra space after the last paragraph, on top of the column's 24dp bottom
            // padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun CartaoDestaque(versao: String) {
    // The first padding, placed before background, makes the outer margin. The second, placed
    // after it, makes the inner spacing, so the rounded surface sits 16dp in from the screen edges
    // and 16dp out from its text.
    Column(
        Modifier.fillMaxWidth().padding(16.dp)
            .background(Cores.superficie, RoundedCornerShape(Raios.destaque)).padding(16.dp),
    ) {
        Text("Chão Geo MG", color = Cores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Vistoria e perícia ambiental de campo em Minas Gerais",
            Modifier.padding(top = 2.dp),
            color = Cores.textoFraco,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(10.dp))
        // This is where the value remembered in TelaSobre is rendered, with the fallback dash
        // shown in the same style.
        Text("Versão $versao", color = Cores.bomClaro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TextoBloco(texto: String) {
    // The 16dp horizontal padding matches the margin of the cards and link rows, so every
    // paragraph lines up with them. The 4dp vertical padding separates consecutive blocks.
    Text(
        texto,
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = Cores.textoFraco,
        fontSize = Tipos.corpoPequeno,
        lineHeight = 19.sp,
    )
}

@Composable
private fun CartaoAviso(texto: String) {
    // The background uses the alert color at 12% alpha, and the text below uses the same color at
    // full opacity. This keeps the text readable on its own tint. The margin and inner padding
    // follow the same before-and-after-background ordering as CartaoDestaque.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(Cores.alertaClaro.copy(alpha = 0.12f), RoundedCornerShape(Raios.compacto)).padding(12.dp),
    ) {
        Text(texto, color = Cores.alertaClaro, fontSize = Tipos.corpoPequeno, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
    }
}

/** Linha com link externo: título acima; o endereço, em cor de ação + sublinhado,
 *  abre o link ao ser tocado. */
@Composable
private fun LinhaLink(contexto: Context, titulo: String, rotuloUrl: String, url: String) {
    // The horizontal padding is passed as CartaoItem's modifier, so the row lines up with the
    // paragraphs above and below it.
    CartaoItem(Modifier.padding(horizontal = 16.dp)) {
        Text(titulo, color = Cores.texto, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
        Spacer(Modifier.height(3.dp))
        Text(
            rotuloUrl,
            Modifier.clickable {
                // Any exception from starting the activity is discarded, for example when no
                // installed app handles the scheme. The tap then has no visible effect instead of
                // crashing the screen.
                runCatching { contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            },
            color = Cores.bomClaro,
            fontSize = 12.sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}
