package br.com.ixvilix.pericia.dados

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.EstagioSucessional
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario
import br.com.ixvilix.pericia.florestal.TipoFloresta
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BancoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val banco = Banco(context)

    @After fun fechar() = banco.close()

    private fun foto(sessaoId: Long?, instante: Long) = Foto(
        sessaoId = sessaoId, arquivoOriginal = "/f/$instante.jpg", sha256 = "h$instante",
        lat = -19.9, lon = -43.9, precisaoM = 4.5f, instante = instante,
    )

    @Test fun vistoriaContaAsSuasFotosEAAvulsaLigadaDepois() {
        val s1 = banco.inserirSessao(Sessao(titulo = "Lagoa", criadaEm = 1_000))
        val s2 = banco.inserirSessao(Sessao(titulo = "Mata", criadaEm = 2_000))
        banco.inserirFoto(foto(s1, 20))
        banco.inserirFoto(foto(s1, 10))
        val avulsa = banco.inserirFoto(foto(null, 30))

        // A mais recente primeiro; a contagem vem do banco, não da entidade gravada.
        assertEquals(listOf("Mata" to 0, "Lagoa" to 2), banco.sessoes().map { it.titulo to it.qtdFotos })
        assertEquals(listOf(10L, 20L), banco.fotosDaSessao(s1).map { it.instante })
        assertEquals(listOf(avulsa), banco.fotosAvulsas().map { it.id })

        banco.vincularFotoASessao(avulsa, s2)
        assertEquals(listOf("Mata" to 1, "Lagoa" to 2), banco.sessoes().map { it.titulo to it.qtdFotos })
        assertTrue(banco.fotosAvulsas().isEmpty())
    }

    @Test fun excluirEmpreendimentoDeixaACondicionanteSemVinculo() {
        val emp = banco.inserirEmpreendimento(Empreendimento(nome = "Granja", criadoEm = 1))
        banco.inserirCondicionante(Condicionante(
            descricao = "Monitorar efluente", formaCumprimento = null, prazoData = 5_000, criadaEm = 1,
            empreendimentoId = emp,
        ))
        banco.excluirEmpreendimento(emp)
        assertTrue(banco.empreendimentos().isEmpty())
        val c = banco.condicionantes().single()
        assertEquals("Monitorar efluente", c.descricao)
        assertNull(c.empreendimentoId)
    }

    @Test fun registrosDaVistoriaVoltamComoGravados() {
        val s = banco.inserirSessao(Sessao(titulo = "Vistoria", criadaEm = 1, atividadeCodigo = "G-02-04-6"))
        val selada = banco.sessoes().single().copy(
            fechadaEm = 9, raizMerkle = "abc", merkleVersao = 2, assinaturaSelo = "sig", cadeiaSelo = "c1|c2",
        )
        banco.atualizarSessao(selada)
        assertEquals(selada, banco.sessoes().single())

        val f = Foto(
            sessaoId = s, arquivoOriginal = "/f/a.jpg", sha256 = "ff", lat = -19.5, lon = -44.1, precisaoM = 3.7f,
            altitudeM = 812.0, azimuteGraus = 123.4f, inclinacaoGraus = -5f, instante = 77, provedor = "gps",
            simulada = true, declinacaoGraus = -22.1f, idadeFixSegundos = 3, tipoOcorrencia = "Erosão",
            observacao = "Checklist: Margem",
        )
        val fotoId = banco.inserirFoto(f)
        banco.atualizarLegenda(fotoId, "/f/a_legenda.jpg")
        banco.atualizarEndereco(fotoId, "Rua A, 1")
        assertEquals(
            listOf(f.copy(id = fotoId, arquivoComLegenda = "/f/a_legenda.jpg", endereco = "Rua A, 1")),
            banco.fotosDaSessao(s),
        )

        val r = RegistroRestricao(
            fotoId = fotoId, camada = "APP", fonte = "IDE-Sisema", situacao = "DENTRO", distanciaM = 0.0,
            dataExtracao = "2024-05-01", pacoteVersao = "regional-3", toleranciaM = 1.5,
        )
        assertEquals(listOf(r.copy(id = banco.inserirRestricao(r))), banco.restricoesDaFoto(fotoId))
        assertTrue(banco.restricoesDaFoto(fotoId + 1).isEmpty())

        val p = PontoCaminhamento(sessaoId = s, lat = -19.51, lon = -44.11, precisaoM = 999f, instante = 15_000)
        assertEquals(listOf(p.copy(id = banco.inserirPontoCaminhamento(p))), banco.pontosCaminhamento(s))

        val a = AudioGravado(sessaoId = s, arquivo = "/a/1.m4a", duracaoSegundos = 61, instanteInicio = 5, sha256 = "aa")
        val audioId = banco.inserirAudio(a)
        banco.atualizarTranscricaoAudio(audioId, "ouvido")
        assertEquals(listOf(a.copy(id = audioId, transcricao = "ouvido")), banco.audiosDaSessao(s))
        banco.excluirAudio(audioId)
        assertTrue(banco.audiosDaSessao(s).isEmpty())

        val ficha = RegistroFicha(sessaoId = s, modeloNome = "Suinocultura", respostasJson = "[]", instante = 8)
        val fichaId = banco.salvarRegistroFicha(ficha)
        assertEquals(fichaId, banco.salvarRegistroFicha(ficha.copy(id = fichaId, respostasJson = "[1]")))
        assertEquals(listOf(ficha.copy(id = fichaId, respostasJson = "[1]")), banco.registrosFicha())
    }

    @Test fun registrosAvulsosVoltamComoGravados() {
        val cond = Condicionante(
            descricao = "Relatório anual", formaCumprimento = "protocolo", prazoData = 10, criadaEm = 2,
            fotoArquivo = "/c/p.jpg", fotoSha256 = "cc", audioArquivo = "/c/a.m4a", audioDuracaoSegundos = 12,
            audioSha256 = "dd", audioTranscricao = "texto", diasAntecedencia = 30,
        )
        val condId = banco.inserirCondicionante(cond)
        banco.atualizarCondicionante(cond.copy(id = condId, cumprida = true))
        assertEquals(listOf(cond.copy(id = condId, cumprida = true)), banco.condicionantes())
        banco.excluirCondicionante(condId)
        assertTrue(banco.condicionantes().isEmpty())

        val camada = CamadaUsuario(
            nome = "Área", corR = 1, corG = 2, corB = 3, geometriaGeoJson = "{}", descricao = "kml", criadoEm = 4,
        )
        val camadaId = banco.inserirCamadaUsuario(camada)
        banco.definirAtivaCamadaUsuario(camadaId, false)
        banco.definirRotulosCamadaUsuario(camadaId, true)
        assertEquals(listOf(camada.copy(id = camadaId, ativa = false, mostrarRotulos = true)), banco.camadasUsuario())
        banco.excluirCamadaUsuario(camadaId)
        assertTrue(banco.camadasUsuario().isEmpty())

        val semFoto = RegistroCaptacao(gpsLat = -18.0, gpsLon = -45.0, timestamp = 1, tipoCaptacao = "SUPERFICIAL")
        val comFoto = RegistroCaptacao(
            gpsLat = -18.1, gpsLon = -45.1, precisaoM = 6f, timestamp = 2, tipoCaptacao = "SUBTERRANEA_OUTRA",
            vazaoOuVolume = 1.25, unidade = "L/s", comBomba = false, fotoArquivo = "/h/1.jpg", hashFoto = "ee",
            classificacao = "INSIGNIFICANTE", baseLegal = "DN 09/2004", acumulacaoM3 = 300.0,
        )
        val idSem = banco.inserirRegistroCaptacao(semFoto)
        val idCom = banco.inserirRegistroCaptacao(comFoto)
        assertEquals(listOf(comFoto.copy(id = idCom), semFoto.copy(id = idSem)), banco.registrosCaptacao())
        banco.excluirRegistroCaptacao(idCom)
        assertEquals(listOf(idSem), banco.registrosCaptacao().map { it.id })

        val ponto = PontoSalvo(nome = "Nascente", conteudo = "olho d'água", lat = -20.0, lon = -44.0, timestamp = 3)
        assertEquals(listOf(ponto.copy(id = banco.salvarPonto(ponto))), banco.pontosSalvos())

        val ocorrencia = OcorrenciaAmbiental(
            descricao = "Queimada", lat = -21.0, lon = -43.0, precisaoM = null, instante = 5,
            fotos = listOf(OcorrenciaAmbiental.Vinculo("/o/1.jpg", "o1"), OcorrenciaAmbiental.Vinculo("/o/2.jpg", "o2")),
        )
        val vazia = OcorrenciaAmbiental(descricao = "Lixo", lat = -21.1, lon = -43.1, instante = 4)
        val ocId = banco.inserirOcorrencia(ocorrencia)
        val vaziaId = banco.inserirOcorrencia(vazia)
        assertEquals(listOf(ocorrencia.copy(id = ocId), vazia.copy(id = vaziaId)), banco.ocorrencias())
        banco.excluirOcorrencia(ocId)
        assertEquals(listOf(vazia.copy(id = vaziaId)), banco.ocorrencias())

        val doc = Documento(
            nome = "Parecer", arquivo = "/d/p.pdf", sha256 = "pp", paginas = 12, paginasOcr = 3,
            textoArquivo = "/d/p.txt", sessaoId = null, importadoEm = 6,
        )
        val docId = banco.inserirDocumento(doc)
        assertEquals(listOf(doc.copy(id = docId)), banco.documentos())
        banco.excluirDocumento(docId)
        assertTrue(banco.documentos().isEmpty())
    }

    @Test fun inventarioGuardaArvoresEAFotoDaPlaca() {
        val sessao = SessaoInventario(
            nome = "Talhão 3", areaTotalHa = 12.5, metodoAmostragem = "ACS", criadaEm = 1,
            tipoFloresta = TipoFloresta.NATIVA, fitofisionomia = EstagioSucessional.Fitofisionomia.entries.first(),
            parametrosQualitativos = EstagioSucessional.ParametroQualitativo.entries.take(2).toSet(),
        )
        val sessaoId = banco.inserirSessaoInventario(sessao)
        assertEquals(listOf(sessao.copy(id = sessaoId)), banco.sessoesInventario())
        val parcela = ParcelaInventario(
            sessaoId = sessaoId, numero = 1, lat = null, lon = null, precisaoM = null, areaM2 = 400.0,
            volumeM3 = null, instante = 2,
        )
        val parcelaId = banco.inserirParcelaInventario(parcela)
        assertEquals(listOf(parcela.copy(id = parcelaId)), banco.parcelasDaSessaoInventario(sessaoId))

        val arvore = ArvoreInventario(
            parcelaId = parcelaId, placa = "17", especie = "Ipê", capCm = 94.2, dapCm = 30.0, alturaM = null,
            ameacadaOuImune = true, instante = 3,
        )
        val arvoreId = banco.inserirArvoreInventario(arvore)
        banco.atualizarFotoPlacaArvore(arvoreId, "/i/17.jpg", "ab")
        assertEquals(
            listOf(arvore.copy(id = arvoreId, fotoPlacaCaminho = "/i/17.jpg", fotoPlacaSha256 = "ab")),
            banco.arvoresDaSessaoInventario(sessaoId),
        )
        assertTrue(banco.arvoresDaSessaoInventario(sessaoId + 1).isEmpty())
        banco.excluirArvoreInventario(arvoreId)
        assertTrue(banco.arvoresDaSessaoInventario(sessaoId).isEmpty())
    }

    @Test fun checkpointDeixaOArquivoDoBancoCompletoParaOBackup() {
        banco.inserirSessao(Sessao(titulo = "Antes do backup", criadaEm = 1))
        banco.checkpoint()
        // Só o arquivo principal, sem o -wal: é o que o backup copia.
        val copia = File(context.cacheDir, "copia.db")
        context.getDatabasePath(Banco.NOME_ARQUIVO).copyTo(copia, overwrite = true)
        val db = SQLiteDatabase.openDatabase(copia.path, null, SQLiteDatabase.OPEN_READWRITE)
        db.rawQuery("SELECT titulo FROM sessao", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("Antes do backup", it.getString(0))
        }
        db.close()
    }
}
