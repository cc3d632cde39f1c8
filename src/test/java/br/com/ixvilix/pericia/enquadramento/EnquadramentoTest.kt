/*
 * Checks the licensing classification against the rule base loaded by Regras.carregar. It covers
 * size (porte), class and modality at and around the size limits, the exemption below the listing
 * minimum, locational criteria found from an installed map package, and several activities grouped
 * in one process. Pure checks call Enquadramento, DeteccaoLocacional and Conjunto directly. Flow
 * checks go through SimulacaoViewModel and wait for its asynchronous state with esperar.
 */
package br.com.ixvilix.pericia.enquadramento

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import br.com.ixvilix.pericia.enquadramento.geo.DeteccaoLocacional
import br.com.ixvilix.pericia.enquadramento.norma.Conjunto
import br.com.ixvilix.pericia.enquadramento.norma.Enquadramento
import br.com.ixvilix.pericia.enquadramento.norma.Grau
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.enquadramento.ui.SimulacaoViewModel
import br.com.ixvilix.pericia.laudo.SombraPdfDocument
import br.com.ixvilix.pericia.ui.esperar
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** O enquadramento sobre a base que o app leva (assets/norma/dn217.json). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraPdfDocument::class])
class EnquadramentoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so the rules are loaded again for every test
     * method.
     */
    private val regras = Regras.carregar(app)

    @Before fun preparar() = PDFBoxResourceLoader.init(app)

    /**
     * Returns null when the value gives no porte grade, for instance below the listing minimum.
     * Otherwise it classifies with the activity's general pollution potential and only the listed
     * criterion ids.
     */
    private fun classificar(codigo: String, valor: String, criterios: List<String> = emptyList()): Enquadramento.Resultado? {
        val a = regras.atividade(codigo)!!
        val porte = Enquadramento.porte(a, valor, false).grau ?: return null
        return Enquadramento.enquadrar(regras, a, porte, a.pp.geral, regras.criterios.filter { it.id in criterios }, emptyList(), false)
    }

    /**
     * The view model loads its rules asynchronously. Every flow test has to wait for them before
     * choosing an activity.
     */
    private fun vm(): SimulacaoViewModel = SimulacaoViewModel(app).also { v -> esperar { v.regras.value != null } }

    @Test fun porteClasseEModalidadeAbaixoNoEAcimaDoLimite() {
        // G-01-03-1: área útil, limites 1.000 / 2.000 / 3.000 ha, potencial M.
        val g = regras.atividade("G-01-03-1")!!
        classificar("G-01-03-1", "1500")!!.let { assertEquals(Grau.P, it.porte); assertEquals(2, it.classe); assertEquals("LAS/Cadastro", it.modalidade) }
        // A value equal to the upper P limit (2,000) still counts as small, so the limit is
        // inclusive.
        classificar("G-01-03-1", "2000")!!.let { assertEquals(Grau.P, it.porte); assertEquals(2, it.classe) }
        // At exactly 2,000 the reached limit is reported as 2,000.
        assertEquals(2000.0, Enquadramento.limiteAtingido(g, 2000.0, false))
        // At 1,950, 50 below the limit, the nearby ceiling reported is 2,000.
        assertEquals(2000.0, Enquadramento.pertoDoTeto(g, 1950.0, false))
        // 2,500 lies past the P limit, so porte becomes M and the class rises to 3.
        classificar("G-01-03-1", "2500")!!.let { assertEquals(Grau.M, it.porte); assertEquals(3, it.classe); assertEquals("LAS/RAS", it.modalidade) }
        // Com peso 2, a classe 3 vai a LAC2 pela Tabela 3.
        classificar("G-01-03-1", "2500", listOf("uc_pi", "supressao"))!!.let { assertEquals(2, it.fatorLocacional); assertEquals("LAC2", it.modalidade) }
        // A-02-07-0: produção bruta, limites 50.000 / 200.000 t/ano; mineração não vai a cadastro (art. 20).
        classificar("A-02-07-0", "50000")!!.let {
            assertEquals(Grau.P, it.porte); assertEquals(2, it.classe)
            assertEquals("LAS/Cadastro", it.modalidadeTabela3); assertEquals("LAS/RAS", it.modalidade)
        }
        // One unit above 200,000 jumps straight to G, class 4, with LAC1 as the modality.
        classificar("A-02-07-0", "200001")!!.let { assertEquals(Grau.G, it.porte); assertEquals(4, it.classe); assertEquals("LAC1", it.modalidade) }
        // A exceção do parágrafo único fica no cadastro.
        assertEquals("LAS/Cadastro", classificar("A-03-01-8", "10000")!!.modalidade)
    }

    @Test fun abaixoDoMinimoDaListagemMostraADispensa() {
        val v = vm()
        v.escolherAtividade(regras.atividade("G-02-07-0")!!)
        v.definirValor("150")
        // At 150 there is no porte, because the value lies below the listing minimum for
        // G-02-07-0.
        assertNull(v.porte.value)
        assertTrue(v.dispensa.value!!.descricao.contains("não é passível"))
        // With no porte, calculation is refused and returns false.
        assertFalse(v.calcularComRetorno())
        v.exportarDispensaPdf(app)
        // The exemption PDF is written in the background, under a name starting with "dispensa-".
        esperar { File(app.filesDir, "enquadramento").listFiles().orEmpty().any { it.name.startsWith("dispensa-") && it.length() > 0 } }
        assertTrue(SombraPdfDocument.paginas.flatMap { it.textos }.any { it.startsWith("Dispensa de licenciamento") })
    }

    @Test fun pontoNoPoligonoDoCriterioSobeOFatorLocacional() {
        val zip = File(app.cacheDir, "pacote.zip")
        // Builds a minimal package: a version file and a conservation unit layer with two 1° × 1°
        // squares, coordinates given as [lon, lat]. The first square (lon −44 to −43, lat −20 to
        // −19) has categoria "Parque Estadual"; the second (lon −46 to −45) has no categoria.
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("versao.txt")); z.write("teste-1".toByteArray())
            z.putNextEntry(ZipEntry("unidades_conservacao.geojson"))
            z.write("""{"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{"categoria":"Parque Estadual"},"geometry":{"type":"Polygon","coordinates":[[[-44,-20],[-43,-20],[-43,-19],[-44,-19],[-44,-20]]]}},
              {"type":"Feature","properties":{"nome":"sem categoria"},"geometry":{"type":"Polygon","coordinates":[[[-46,-20],[-45,-20],[-45,-19],[-46,-19],[-46,-20]]]}}]}""".toByteArray())
        }
        val v = vm()
        v.instalarPacote(Uri.fromFile(zip))
        // Fails at once with the view model's message if installation reports "Pacote não…",
        // instead of waiting for the timeout.
        esperar { check(v.mensagem.value?.startsWith("Pacote não") != true) { v.mensagem.value!! }; v.pacoteInstalado.value }
        v.escolherAtividade(regras.atividade("G-01-03-1")!!)
        v.definirValor("2500")
        // Arguments are latitude then longitude: (−19.5, −43.5) falls inside the first square.
        v.detectarPorCoordenada(-19.5, -43.5)
        esperar { v.deteccao.value != null }
        val dentro = v.deteccao.value!!
        assertEquals(setOf("uc_pi"), dentro.criterios)
        assertEquals("teste-1", dentro.versaoPacote)
        // The package has no buffer zone layer, so that layer is listed as not installed.
        assertTrue("zona_amortecimento" in dentro.camadasNaoInstaladas)
        assertTrue(v.calcularComRetorno())
        // The detected uc_pi criterion raises the locational factor to 2 for the calculation.
        assertEquals(2, v.resultado.value!!.fatorLocacional)

        // This call reads the package installed by the view model above. Latitude −18 is north of
        // both squares, so nothing is detected.
        val fora = DeteccaoLocacional.detectar(app, -18.0, -43.5, regras.criterios, regras.fatores)
        assertTrue(fora.criterios.isEmpty())
        // Numa UC sem categoria, os critérios de UC ficam a conferir.
        val semCategoria = DeteccaoLocacional.detectar(app, -19.5, -45.5, regras.criterios, regras.fatores)
        assertTrue(semCategoria.criterios.isEmpty())
        // Without a categoria the unit could be either kind, so both UC criteria are flagged for
        // review.
        assertEquals(setOf("uc_pi", "uc_us"), semCategoria.aConferir.map { it.id }.toSet())
    }

    @Test fun duasAtividadesNoMesmoProcessoSeguemADeMaiorClasse() {
        val v = vm()
        v.escolherAtividade(regras.atividade("G-01-03-1")!!)
        v.definirValor("2500")
        // 2,500 of G-01-03-1 is class 3.
        assertTrue(v.calcularComRetorno())
        v.somarAoConjunto()
        v.escolherAtividade(regras.atividade("A-02-07-0")!!)
        v.definirValor("250000")
        // 250,000 t/year of A-02-07-0 is above 200,000, so G and class 4.
        assertTrue(v.calcularComRetorno())
        // The second activity was never summed, yet it is in the list: todasDoConjunto returns the
        // summed activities plus the one currently calculated.
        val todas = v.todasDoConjunto()
        assertEquals(listOf("G-01-03-1", "A-02-07-0"), todas.map { it.codigo })
        val c = Conjunto.enquadrar(todas, regras.tabela3)
        assertNotNull(c)
        assertEquals(4, c!!.classe)
        // The class-4 activity outranks the class-3 one, so it decides the group's class and
        // modality.
        assertEquals("A-02-07-0", c.determinante.codigo)
        assertEquals("LAC1", c.modalidadeTabela3)
        v.tirarDoConjunto("G-01-03-1")
        assertEquals(listOf("A-02-07-0"), v.todasDoConjunto().map { it.codigo })
    }
}
