/*
 * Keeps the app's catalogue of tools as one fixed list of Ferramenta values, plus a lookup by id;
 * as a Kotlin object, Registro builds the list once, on first use. Each entry bundles the id other
 * code opens it by, its name, resumo and limite texts, an icon, a Grupo, the Recurso set it cannot
 * work without, and a composable that draws its screen from a Navegacao. Most screens come from
 * another object's tela value, or from a lambda that calls a Conteudo or a screen function with
 * the Navegacao. Two capture screens, TelaAtitudePlano and TelaVideoHash, instead get the
 * CapturaViewModel from vmCaptura and the navigation's voltar callback.
 */
package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import br.com.ixvilix.pericia.ui.CapturaViewModel
import br.com.ixvilix.pericia.ui.TelaAtitudePlano
import br.com.ixvilix.pericia.ui.TelaVideoHash

/**
 * Uma ferramenta do app: o [id] pelo qual é aberta, o que faz ([resumo]) e o que NÃO faz
 * ([limite]) — os três vão para o ⓘ —, o ícone e o grupo na tela inicial, os recursos sem os
 * quais não funciona ([exige]) e a [tela].
 */
data class Ferramenta(
    val id: String,
    val nome: String,
    val resumo: String,
    val limite: String,
    val icone: IconeGaveta,
    val grupo: Grupo,
    val exige: Set<Recurso> = emptySet(),
    val tela: @Composable (Navegacao) -> Unit,
)

/** Quem monta a tela de uma ferramenta. */
interface RegistroFerramenta {
    @Composable
    fun Conteudo(nav: Navegacao)
}

/** As ferramentas que o app abre, na ordem da tela inicial. */
object Registro {

    /**
     * Each id must stay unique, because lookup stops at the first match and a later duplicate
     * would never be reached. Icons repeat (BUSSOLA, AGUA, SOM, FOLHA, PINO, ESCUDO and CHECKLIST
     * each appear more than once), so only the id tells tools apart. exige defaults to empty,
     * meaning nothing is required; ocorrencia_ambiental and video_hash, for example, name both
     * CAMERA and GNSS. A tela written as RegistroX.tela is read while this list is built, which
     * initialises that object then. A lambda tela only reaches its target when the screen is
     * composed. Under the same ViewModelStoreOwner, both capture screens share one
     * CapturaViewModel instance.
     */
    val todas: List<Ferramenta> = listOf(
        Ferramenta(
            id = "foto_arquivo_geo",
            nome = "Foto para arquivo geo",
            resumo = "Escolhe uma foto já tirada (por este app ou por qualquer câmera) que tenha a " +
                "coordenada GPS gravada no EXIF e gera um GPX ou KML com aquele ponto, para abrir em " +
                "outro sistema, num GPS de mão ou compartilhar.",
            limite = "Não usa o GPS ao vivo: a coordenada é a que a câmera gravou na foto. Foto " +
                "recomprimida (alguns apps de mensagem fazem isso) ou com a localização escondida pelo " +
                "Android não tem mais essa marca, e então não há ponto.",
            icone = IconeGaveta.PINO,
            grupo = Grupo.CAMPO,
            tela = RegistroFotoParaArquivoGeo.tela,
        ),
        Ferramenta(
            id = "caixa_decantacao",
            nome = "Caixa de decantação",
            resumo = "Pré-dimensiona a caixa de areia ou de decantação: com a vazão (L/s) e as " +
                "dimensões úteis, dá o tempo de detenção, a taxa de aplicação superficial e a " +
                "velocidade crítica (teoria de Hazen); com o diâmetro do grão, diz se ele fica retido " +
                "(lei de Stokes, quartzo, água a 20 °C).",
            limite = "Bacia ideal: não considera turbulência, curto-circuito, vento nem ressuspensão " +
                "do lodo. A DN 217 e os pareceres não fixam tempo de detenção nem taxa mínima: o " +
                "critério vem do projeto, com ART.",
            icone = IconeGaveta.AGUA,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroCaixaDecantacao.tela,
        ),
        Ferramenta(
            id = "leitor_qr_code",
            nome = "Leitor de QR code",
            resumo = "Lê um QR code pela câmera e mostra o conteúdo: abre se for link ou " +
                "compartilha. A decodificação acontece no próprio aparelho, sem internet.",
            limite = "O texto lido não vira arquivo nem entra em sessão nenhuma; para guardar, use " +
                "\"Compartilhar\". Só abrir um link lido precisa de conexão.",
            icone = IconeGaveta.QR,
            grupo = Grupo.APOIO,
            exige = setOf(Recurso.CAMERA),
            tela = { RegistroTelaLeitorQrCode(it) },
        ),
        Ferramenta(
            id = "sobre",
            nome = "Sobre o Chão Geo MG",
            resumo = "Versão do app, o que ele é, como usar, de onde vêm os dados e os canais " +
                "oficiais dos órgãos ambientais de Minas Gerais.",
            limite = "O app não é sistema oficial da SEMAD, da FEAM, do IEF, do IGAM nem de outro " +
                "órgão: os indícios, enquadramentos e cálculos são estimativas de campo e não " +
                "substituem a análise técnica nem a decisão do órgão ambiental.",
            icone = IconeGaveta.INFO,
            grupo = Grupo.APOIO,
            tela = RegistroSobre.tela,
        ),
        Ferramenta(
            id = "configuracoes",
            nome = "Configurações",
            resumo = "Tela e bateria, formato da coordenada, pacote de camadas e camadas extras do " +
                "IDE-Sisema, regiões e mapa de fundo para usar sem internet, câmera e marca d'água, " +
                "backup e restauração, atualização e links do app.",
            limite = "O pacote de camadas e as regiões são cópias do dia em que foram baixados: " +
                "confira se estão em dia antes de usar em campo. O backup não sai do aparelho sozinho: " +
                "a pasta escolhida é que pode estar na nuvem.",
            icone = IconeGaveta.ENGRENAGEM,
            grupo = Grupo.APOIO,
            tela = RegistroConfiguracoes.tela,
        ),
        Ferramenta(
            id = "mapa_geral",
            nome = "Mapa geral",
            resumo = "Mapa na sua posição com as suas camadas (importe KML, KMZ, GeoJSON, GPX, " +
                "Shapefile .zip ou foto, ou desenhe um polígono, uma linha ou um ponto) e as camadas " +
                "do IDE-Sisema por perto, do pacote instalado ou da consulta online. Toque numa " +
                "feição para ver área, perímetro, distância, sobreposição com restrições, exportar " +
                "ou ir até ela.",
            limite = "As camadas do IDE-Sisema são um indício pela data de extração de cada uma: não " +
                "substituem a análise no IDE-Sisema. A área é plana em UTM SIRGAS 2000 e depende da " +
                "precisão dos vértices; sem internet, só o pacote e as regiões baixadas respondem.",
            icone = IconeGaveta.MAPA,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.GNSS),
            tela = RegistroMapaGeral.tela,
        ),
        Ferramenta(
            id = "inventario_florestal",
            nome = "Inventário florestal",
            resumo = "Cadastra parcelas e árvores (CAP/DAP, altura, espécie, foto da placa com hash) e " +
                "calcula densidade, área basal, volume (cilindro × fator de forma), suficiência amostral " +
                "(amostragem casual simples, t de Student), fitossociologia (IVI, Shannon) e a indicação de " +
                "estágio sucessional pelos parâmetros da Resolução CONAMA nº 392/2007. Sai em CSV e PDF.",
            limite = "O volume depende do fator de forma informado, não de cubagem rigorosa nem de equação " +
                "ajustada. A indicação de estágio é só pelos critérios digitados e não substitui o laudo " +
                "do responsável técnico.",
            icone = IconeGaveta.ARVORE,
            grupo = Grupo.CAMPO,
            tela = { RegistroInventarioFlorestal.Conteudo(it) },
        ),
        Ferramenta(
            id = "area_basal_bitterlich",
            nome = "Área basal (Bitterlich)",
            resumo = "Gabarito na tela para a contagem angular de Bitterlich: conta as árvores mais largas que " +
                "a barra e dá a área basal da estação em m²/ha (n × fator de área basal).",
            limite = "Uma estação só; sem a régua de tela calibrada, a largura da barra usa a densidade que o " +
                "Android relata. Não substitui o inventário por parcelas.",
            icone = IconeGaveta.GABARITO,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.CAMERA),
            tela = { RegistroAreaBasalBitterlich.Conteudo(it) },
        ),
        Ferramenta(
            id = "corte_arvore_isolada",
            nome = "Corte de árvore isolada",
            resumo = "Volume do fuste (cilindro × fator de forma), estéreo da lenha nativa (Res. Conjunta " +
                "SEMAD/IEF nº 3.102/2021, Anexo I, item 2.1) e a taxa florestal estimada pela tabela em UFEMG, " +
                "com os limites da autorização simplificada do Decreto nº 47.749/2019.",
            limite = "Estimativa dendrométrica: o IEF não publica fator de forma, e o valor que vale é o do " +
                "DAE emitido.",
            icone = IconeGaveta.CORTE_ARVORE,
            grupo = Grupo.ENQUADRAR,
            tela = { RegistroCorteArvoreIsolada.Conteudo(it) },
        ),
        Ferramenta(
            id = "historico_leituras",
            nome = "Histórico das leituras",
            resumo = "Lista, por tipo e data, os resultados salvos pelas ferramentas de medida e os " +
                "compartilha em texto.",
            limite = "Guarda só o que foi salvo neste aparelho; não é prova de integridade como as fotos.",
            icone = IconeGaveta.HISTORICO,
            grupo = Grupo.APOIO,
            tela = { RegistroHistoricoLeituras.Conteudo(it) },
        ),
        Ferramenta(
            id = "identificar_planta",
            nome = "Identificar planta",
            resumo = "Envia fotos da planta ao Pl@ntNet, com a chave do próprio usuário, e confere os " +
                "candidatos na lista nacional de flora ameaçada (Portaria MMA nº 148/2022) e nas leis de " +
                "imunidade de corte de MG; o nome também pode ser conferido sem internet.",
            limite = "A identificação por foto é pista, não laudo botânico. \"Não consta\" só diz que o nome " +
                "não está nessas listas.",
            icone = IconeGaveta.FOLHA,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.REDE),
            tela = { RegistroIdentificarPlanta.Conteudo(it) },
        ),
        Ferramenta(
            id = "enquadramento",
            nome = "Enquadramento DN 217",
            resumo = "Simula o enquadramento de uma atividade pela DN COPAM 217/2017: porte pelo " +
                "parâmetro, potencial poluidor, classe (Tabela 2), critério locacional pelas camadas " +
                "do ponto (Tabela 4), modalidade (Tabela 3), dispensa e várias atividades no mesmo " +
                "processo, com o PDF do resultado.",
            limite = "É simulação sobre a base do app: a listagem cobre só parte das atividades e as " +
                "camadas dependem do pacote instalado. Confira no texto oficial e no órgão ambiental.",
            icone = IconeGaveta.ENQUADRAMENTO,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroEnquadramento.tela,
        ),
        Ferramenta(
            id = "documentos",
            nome = "Ler documento",
            resumo = "Lê um PDF e procura coordenadas, atividades, condicionantes e datas: as feições " +
                "viram uma camada no mapa e um arquivo para compartilhar, as informações-chave vão para o " +
                "cálculo da taxa ou o uso insignificante, as atividades da DN 217 para o Enquadramento e as " +
                "condicionantes são cadastradas com lembrete.",
            limite = "Os dados e a análise do documento ficam no celular. Páginas lidas por imagem pedem " +
                "conferência com mais atenção, e condicionantes sem data de prazo ficam de fora até você " +
                "digitar a data.",
            icone = IconeGaveta.DOCUMENTO,
            grupo = Grupo.ENQUADRAR,
            tela = { RegistroTelaDocumentos(it) },
        ),
        Ferramenta(
            id = "bussola",
            nome = "Bússola",
            resumo = "Azimute para onde aponta a parte de cima do celular, em relação ao norte " +
                "verdadeiro: o sensor dá o norte magnético e o app soma a declinação do lugar, calculada " +
                "pelo modelo geomagnético do Android com a posição do GNSS.",
            limite = "Sem posição não há declinação e o azimute fica magnético (a tela avisa). Metal, carro, " +
                "cerca e rocha magnética desviam a agulha; não é bússola de geólogo nem de agrimensor.",
            icone = IconeGaveta.BUSSOLA,
            grupo = Grupo.CAMPO,
            tela = { RegistroBussola.Conteudo(it) },
        ),
        Ferramenta(
            id = "clinometro",
            nome = "Clinômetro",
            resumo = "Inclinação da encosta em graus e em %, com a faixa legal: acima de 45° é APP (Lei " +
                "12.651/2012, art. 4º, V) e de 25° a 45° é área de uso restrito (art. 11), com o porquê e " +
                "quanto falta para o limite.",
            limite = "Mede o ponto onde o celular está apoiado, não a encosta inteira: o enquadramento pede a " +
                "declividade média, medida em vários pontos. Perto dos limites, calibre o nível e confira.",
            icone = IconeGaveta.CLINOMETRO,
            grupo = Grupo.CAMPO,
            tela = { RegistroClinometro.Conteudo(it) },
        ),
        Ferramenta(
            id = "nivel",
            nome = "Nível",
            resumo = "Nível de bolha eletrônico: a inclinação do celular deitado, frente/trás e lados, com a " +
                "calibração por reversão (duas leituras giradas 180°) que vale também para o clinômetro.",
            limite = "A precisão é a do sensor do celular, cerca de meio grau depois de calibrado; não substitui " +
                "nível de precisão de obra ou de topografia.",
            icone = IconeGaveta.NIVEL,
            grupo = Grupo.CAMPO,
            tela = { RegistroTelaNivel(it) },
        ),
        Ferramenta(
            id = "atitude_plano",
            nome = "Direção e mergulho",
            resumo = "Atitude de planos geológicos (acamamento, foliação, fratura, falha, contato) com o verso " +
                "do celular encostado no plano: rumo do mergulho/mergulho e a direção pela regra da mão " +
                "direita, com posição, guardadas e exportadas em CSV ou KMZ.",
            limite = "A bússola do celular sofre com metal e rocha magnética; sem posição o rumo fica no norte " +
                "magnético. Não substitui a bússola de geólogo em levantamento estrutural detalhado.",
            icone = IconeGaveta.BUSSOLA,
            grupo = Grupo.CAMPO,
            tela = { TelaAtitudePlano(vmCaptura(), it.voltar) },
        ),
        Ferramenta(
            id = "decibelimetro",
            nome = "Decibelímetro",
            resumo = "Nível sonoro pelo microfone, com calibração contra um medidor de referência, comparado com o " +
                "limite da ABNT NBR 10151:2019 (item 9.5.1, Tabela 3) da área escolhida, no período diurno ou " +
                "noturno.",
            limite = "O microfone do celular não é medidor classe 1 ou 2 (IEC 61672) e a leitura não tem " +
                "ponderação A: é triagem de campo. Laudo de ruído pede medidor calibrado e o procedimento da " +
                "norma.",
            icone = IconeGaveta.SOM,
            grupo = Grupo.CAMPO,
            tela = { RegistroDecibelimetro.Conteudo(it) },
        ),
        Ferramenta(
            id = "serie_ruido",
            nome = "Série de ruído",
            resumo = "Medições de Leq em vários pontos e horários, com a posição, guardadas no aparelho; resume o " +
                "Leq diurno e o noturno (ABNT NBR 10151:2019) e compartilha a série em CSV.",
            limite = "Usa o mesmo microfone do decibelímetro, sem ponderação A nem classe de medidor: os números " +
                "servem de triagem e de roteiro para a medição com equipamento calibrado.",
            icone = IconeGaveta.SOM,
            grupo = Grupo.CAMPO,
            tela = { RegistroSerieRuido.Conteudo(it) },
        ),
        Ferramenta(
            id = "vibrometro",
            nome = "Vibrômetro",
            resumo = "Aceleração do acelerômetro do celular apoiado na superfície, em m/s² (valor eficaz e pico), " +
                "com tara e fator de calibração contra um vibrômetro de referência.",
            limite = "Sem filtro de frequência nem ponderação das normas de vibração: compara antes e depois e " +
                "aponta a fonte, mas não substitui o vibrômetro de laudo.",
            icone = IconeGaveta.VIBRACAO,
            grupo = Grupo.CAMPO,
            tela = { RegistroTelaVibrometro(it) },
        ),
        Ferramenta(
            id = "regua_tela",
            nome = "Régua de tela",
            resumo = "Régua em milímetros na tela, calibrada com um cartão bancário (85,6 mm); a calibração vale " +
                "também para o gabarito da Área basal.",
            limite = "Mede só o que cabe encostado na tela. Sem calibrar, usa a densidade que o Android relata, " +
                "que em alguns aparelhos erra alguns por cento.",
            icone = IconeGaveta.REGUA_TELA,
            grupo = Grupo.CAMPO,
            tela = { RegistroTelaReguaTela(it) },
        ),
        Ferramenta(
            id = "altura_trigonometrica",
            nome = "Altura trigonométrica",
            resumo = "Altura de árvore ou estrutura pela distância horizontal e pelas visadas à base e ao topo: " +
                "h = d·(tan α topo − tan α base).",
            limite = "A distância vem de trena (ou da Distância por ângulo); erro de 1° na visada pesa muito em alvos " +
                "altos e perto. Copa larga esconde o topo verdadeiro.",
            icone = IconeGaveta.ALTURA,
            grupo = Grupo.CAMPO,
            tela = RegistroAlturaTrigonometrica.tela,
        ),
        Ferramenta(
            id = "distancia_angulo",
            nome = "Distância por ângulo",
            resumo = "Distância horizontal até o pé de um alvo pela altura dos olhos e pelo ângulo abaixo do " +
                "horizonte (d = h / tan α), com a incerteza de ±1° no ângulo e a calibração da altura contra uma " +
                "distância conhecida.",
            limite = "Só vale em terreno plano; abaixo de 2° não dá leitura e perto disso o erro cresce muito. Para " +
                "distâncias longas, use trena ou o GNSS.",
            icone = IconeGaveta.TRENA,
            grupo = Grupo.CAMPO,
            tela = RegistroDistanciaAngulo.tela,
        ),
        Ferramenta(
            id = "aves_canto",
            nome = "Aves por canto",
            resumo = "Grava o canto de aves com o microfone, com a posição do GNSS e a hora, e lista, toca e " +
                "compartilha as gravações.",
            limite = "Não identifica a espécie: o app não tem motor de reconhecimento de canto. A gravação é o " +
                "registro para um especialista ou guia de campo identificar.",
            icone = IconeGaveta.AVE,
            grupo = Grupo.CAMPO,
            tela = { RegistroAvesCanto.Conteudo(it) },
        ),
        Ferramenta(
            id = "condicionantes",
            nome = "Condicionantes",
            resumo = "Cadastra as condicionantes da licença com o prazo, a forma de cumprimento, a foto " +
                "do parecer técnico (guardada com o SHA-256) e uma nota de áudio ou ditada. O app avisa " +
                "os dias escolhidos antes de cada prazo, também depois de reiniciar o aparelho.",
            limite = "O aviso é uma notificação deste aparelho: não protocola nada no órgão nem " +
                "substitui o acompanhamento do processo. O prazo é o que você digitou.",
            icone = IconeGaveta.SINO,
            grupo = Grupo.CAMPO,
            tela = { RegistroTelaCondicionantes(it) },
        ),
        Ferramenta(
            id = "ocorrencia_ambiental",
            nome = "Ocorrência ambiental",
            resumo = "Registra o que foi visto com a posição do GNSS e fotos (cada uma com o SHA-256 do " +
                "original) e compartilha as fotos com legenda e marca d'água, junto de um resumo com o local.",
            limite = "Não é denúncia nem auto de infração: o registro fica no aparelho até ser " +
                "compartilhado. Sem posição do GNSS, não registra.",
            icone = IconeGaveta.ALERTA,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.CAMERA, Recurso.GNSS),
            tela = RegistroOcorrenciaAmbiental.tela,
        ),
        Ferramenta(
            id = "vistoria_guiada",
            nome = "Vistoria guiada",
            resumo = "Os passos da vistoria numa tela: abrir a vistoria, o checklist, as fotos, o " +
                "trajeto e o relatório em PDF ou DOCX, com o selo no fim.",
            limite = "Só organiza os passos: cada um abre a ferramenta de sempre. A ordem é sugestão.",
            icone = IconeGaveta.PASSOS,
            grupo = Grupo.CAMPO,
            tela = RegistroVistoriaGuiada.tela,
        ),
        Ferramenta(
            id = "ficha_vistoria",
            nome = "Ficha da vistoria",
            resumo = "O checklist da vistoria selecionada: conforme, não conforme ou não se aplica e uma " +
                "observação por item, gravados sozinhos e levados ao relatório.",
            limite = "É roteiro de apoio, não prova: o que prova é a foto com hash. Os modelos não " +
                "esgotam o que o parecer pode cobrar.",
            icone = IconeGaveta.CHECKLIST,
            grupo = Grupo.CAMPO,
            tela = RegistroFichaVistoria.tela,
        ),
        Ferramenta(
            id = "conferidor_prova",
            nome = "Conferidor de prova",
            resumo = "Confere se um arquivo (foto, vídeo, áudio) é o mesmo que gerou o SHA-256 de um " +
                "laudo em PDF ou de uma lista SHA256SUMS.txt, ou de um hash colado à mão.",
            limite = "Só diz se os bytes são os mesmos: não diz quem fez o arquivo nem se o conteúdo " +
                "é verdadeiro. Tudo acontece no aparelho.",
            icone = IconeGaveta.ESCUDO,
            grupo = Grupo.APOIO,
            tela = RegistroConferidorProva.tela,
        ),
        Ferramenta(
            id = "video_hash",
            nome = "Vídeo com hash",
            resumo = "Grava um vídeo curto (até 5 min) com a trilha de posição e azimute a cada segundo " +
                "numa legenda .srt e um arquivo-prova com o SHA-256 do vídeo e da trilha.",
            limite = "O hash prova que o arquivo não mudou depois de gravado, não o que a imagem mostra. " +
                "Recomprimir o vídeo (apps de mensagem) muda o hash.",
            icone = IconeGaveta.CAMERA,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.CAMERA, Recurso.GNSS),
            tela = { TelaVideoHash(vmCaptura(), it.voltar) },
        ),
        Ferramenta(
            id = "checklist_atividade",
            nome = "Exigências da atividade (checklist DN 217)",
            resumo = "Por código ou apelido da atividade: o que ter antes de protocolar, os documentos, " +
                "por que os pedidos são negados, as condicionantes típicas e o que ver em campo, com a " +
                "escala de cobrança dos pareceres públicos. Marca o que já está feito, compartilha em " +
                "texto ou PDF, faz o Raio-X, confere o estudo em PDF e transforma as condicionantes em lembretes.",
            limite = "Mostra o padrão recorrente de pareceres públicos da base do app; não decide o caso " +
                "nem substitui a análise do órgão ambiental.",
            icone = IconeGaveta.CHECKLIST,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroChecklistFerramenta.tela,
        ),
        Ferramenta(
            id = "raio_x",
            nome = "Raio-X antes do protocolo",
            resumo = "Perguntas de sim, não ou não sei sobre o processo, mais as da atividade escolhida, " +
                "que dão um semáforo e a lista do que impede ou costuma virar exigência. Compartilha o " +
                "resultado e guarda por empreendimento.",
            limite = "O resultado vale pelo que foi respondido; não é parecer nem garante o deferimento.",
            icone = IconeGaveta.LUPA,
            grupo = Grupo.ENQUADRAR,
            tela = { RegistroTelaRaioX(it) },
        ),
        Ferramenta(
            id = "painel_consultor",
            nome = "Painel do consultor",
            resumo = "Os empreendimentos acompanhados: prazo para pedir a renovação da licença, " +
                "condicionantes pendentes e vencidas, progresso do checklist e os últimos Raio-X, com a " +
                "carteira em PDF.",
            limite = "Os dados ficam só neste aparelho; confira sempre o certificado da licença.",
            icone = IconeGaveta.CARTEIRA,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroPainelConsultor.tela,
        ),
        Ferramenta(
            id = "recursos_hidricos",
            nome = "Uso insignificante ou outorga",
            resumo = "Com a vazão ou o volume da captação e a bacia do ponto, diz se o uso é insignificante " +
                "(cadastro) ou precisa de outorga pela DN CERH-MG 09/2004, e registra a captação com foto e hash.",
            limite = "É uma sugestão do app a partir do valor informado: o enquadramento final é do IGAM. Sem a " +
                "bacia do ponto vale o limiar geral.",
            icone = IconeGaveta.AGUA,
            grupo = Grupo.ENQUADRAR,
            exige = setOf(Recurso.GNSS, Recurso.REDE),
            tela = { RegistroTelaRecursosHidricos(it) },
        ),
        Ferramenta(
            id = "vazao_flutuador",
            nome = "Vazão por flutuador",
            resumo = "Estima a vazão de um córrego pelo tempo que um flutuador leva entre duas cordas, com as " +
                "seções de cima e de baixo, e compara com o limite de uso insignificante da bacia.",
            limite = "Método expedito: não substitui a medição com molinete nem a vazão de referência (Q7,10 ou " +
                "Q95) que o IGAM usa para a outorga.",
            icone = IconeGaveta.AGUA,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.GNSS),
            tela = RegistroVazaoFlutuador.tela,
        ),
        Ferramenta(
            id = "poco_captacao",
            nome = "Poço de captação",
            resumo = "Vazão de um poço por duas leituras do hidrômetro e o intervalo entre elas, ou pelo " +
                "método do balde, em L/s, m³/h e m³/dia.",
            limite = "A conta vale para o intervalo medido: não dá a vazão outorgável nem o nível do poço.",
            icone = IconeGaveta.AGUA,
            grupo = Grupo.CAMPO,
            tela = { RegistroPocoCaptacao.Conteudo(it) },
        ),
        Ferramenta(
            id = "bacia_hidrografica",
            nome = "Bacia hidrográfica",
            resumo = "A circunscrição hidrográfica (UPGRH) da posição, lida ao vivo do IDE-Sisema, com o " +
                "contato do comitê da bacia no IGAM.",
            limite = "Precisa de posição e de conexão; fora de qualquer CH mapeada não há bacia.",
            icone = IconeGaveta.BACIA,
            grupo = Grupo.ENQUADRAR,
            exige = setOf(Recurso.GNSS, Recurso.REDE),
            tela = { RegistroTelaBaciaHidrografica(it) },
        ),
        Ferramenta(
            id = "relatorio_ponto",
            nome = "Relatório do ponto",
            resumo = "Para a posição ou um ponto digitado: a bacia, o curso d'água enquadrado mais próximo, as " +
                "camadas de restrição, quem licencia, as bases públicas e o MapBiomas; compartilha como texto.",
            limite = "Camada que não respondeu não é ausência de restrição. Não substitui certidão nem a " +
                "análise do órgão ambiental.",
            icone = IconeGaveta.RELATORIO,
            grupo = Grupo.ENQUADRAR,
            exige = setOf(Recurso.GNSS, Recurso.REDE),
            tela = { RegistroTelaRelatorioPonto(it) },
        ),
        Ferramenta(
            id = "taxa_ufemg",
            nome = "Taxa (UFEMG)",
            resumo = "A taxa florestal de um produto pela quantidade e a taxa de licenciamento de um código da " +
                "DN 217 numa classe, pela tabela do exercício e o valor da UFEMG.",
            limite = "Estimativa pela tabela do app: o valor a pagar é o do DAE emitido pelo órgão.",
            icone = IconeGaveta.MOEDA,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroTaxaUfemg.tela,
        ),
        Ferramenta(
            id = "conversor_unidades",
            nome = "Conversor de unidades",
            resumo = "Converte área (ha, m², alqueire), vazão (L/s, m³/h, m³/dia), volume e distância.",
            limite = "O alqueire muda de região para região: confira qual vale no documento.",
            icone = IconeGaveta.CONVERSOR,
            grupo = Grupo.APOIO,
            tela = RegistroConversorUnidades.tela,
        ),
        Ferramenta(
            id = "app_reserva_legal",
            nome = "APP e reserva legal",
            resumo = "A faixa de APP de um curso d'água pela largura do leito e a reserva legal mínima do " +
                "imóvel, pela Lei 12.651/2012 e a Lei Estadual 20.922/2013.",
            limite = "Não mede no terreno nem trata as regras de área rural consolidada caso a caso.",
            icone = IconeGaveta.FOLHA,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroAppReservaLegal.tela,
        ),
        Ferramenta(
            id = "cadastros_ief",
            nome = "Cadastros IEF",
            resumo = "Se a exploração anual de lenha e madeira exige o registro no IEF, e os cadastros do " +
                "imóvel rural, com os links oficiais.",
            limite = "Orienta; o enquadramento do registro é do IEF.",
            icone = IconeGaveta.ESCUDO,
            grupo = Grupo.ENQUADRAR,
            tela = RegistroCadastrosIef.tela,
        ),
        Ferramenta(
            id = "prazo_renovacao",
            nome = "Prazo de renovação",
            resumo = "Com o vencimento da licença, o último dia para pedir a renovação com a antecedência " +
                "que a mantém prorrogada (Decreto 47.383/2018, art. 37).",
            limite = "Não consulta o processo: a data de vencimento é a que você informa.",
            icone = IconeGaveta.CALENDARIO,
            grupo = Grupo.ENQUADRAR,
            tela = { RegistroTelaPrazoRenovacao(it) },
        ),
        Ferramenta(
            id = "coordenada",
            nome = "Ir para coordenada",
            resumo = "Leva até um ponto digitado (graus decimais, graus-minutos-segundos ou UTM com fuso) ou " +
                "mandado por outra tela: seta, distância e rumo magnético a partir da posição do GNSS e da bússola.",
            limite = "A distância vale dentro da precisão do GNSS mostrada; o rumo é magnético (declinação do " +
                "modelo geomagnético no ponto) e a seta depende da bússola calibrada.",
            icone = IconeGaveta.ALVO,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.GNSS),
            tela = RegistroIrParaCoordenada.tela,
        ),
        Ferramenta(
            id = "pontos_salvos",
            nome = "Pontos salvos",
            resumo = "Guarda a posição atual com um nome em sequência (Ponto 01, Ponto 02…), lista os pontos " +
                "salvos aqui, na câmera e em Ir para coordenada, e os compartilha num arquivo KML.",
            limite = "O ponto guarda a coordenada e a precisão do momento; não tem foto nem hash, e não é prova " +
                "de integridade como as fotos.",
            icone = IconeGaveta.PINO,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.GNSS),
            tela = RegistroPontosSalvos.tela,
        ),
        Ferramenta(
            id = "medicao",
            nome = "Medição de área",
            resumo = "Mede área e perímetro de um polígono com os vértices marcados andando (média das leituras " +
                "do GNSS em cada um) ou tocados no desenho, calculados em UTM SIRGAS 2000, e compartilha em KML.",
            limite = "O erro de cada vértice é o do GNSS (a precisão mostrada): não substitui levantamento " +
                "topográfico nem georreferenciamento certificado.",
            icone = IconeGaveta.POLIGONO,
            grupo = Grupo.CAMPO,
            exige = setOf(Recurso.GNSS),
            tela = RegistroMedicao.tela,
        ),
    )

    /**
     * Scans todas from the front and returns the first entry whose id equals the argument exactly,
     * so case and spacing matter. An unknown or empty id gives null, which callers must handle.
     * For example, porId("clinometro") returns the Clinômetro entry, whose exige is empty, while
     * porId("Clinometro") returns null. Every id listed in Tema.atalhos, such as "medicao" or
     * "coordenada", resolves here.
     */
    fun porId(id: String): Ferramenta? = todas.firstOrNull { it.id == id }
}

/** ViewModel da captura, obtido do ViewModelStoreOwner atual. */
@Composable
internal fun vmCaptura(): CapturaViewModel = viewModel()
