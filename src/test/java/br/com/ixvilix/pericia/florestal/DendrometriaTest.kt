/*
 * Feeds tree lists to Dendrometria.resumir and checks the per-plot and per-hectare figures, then
 * checks dapDeCap and one EstagioSucessional case.
 */
package br.com.ixvilix.pericia.florestal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DendrometriaTest {
    private fun arvore(dap: Double, altura: Double?, morta: Boolean = false) =
        ArvoreInventario(parcelaId = 1, placa = null, especie = null, capCm = null, dapCm = dap,
            alturaM = altura, morta = morta, instante = 0)

    @Test fun resumeAParcelaEProjetaPorHectare() {
        val arvores = listOf(arvore(10.0, 8.0), arvore(20.0, null), arvore(30.0, 12.0, morta = true))
        val r = Dendrometria.resumir(arvores, 2500.0)
        // a morta conta no número e na área basal, não no DAP nem na altura
        assertEquals(3, r.nArvores)
        assertEquals(12.0, r.nPorHa!!, 1e-9)
        // Each tree's basal area is π·DAP²/40000 m² with DAP in cm, so 10, 20 and 30 cm sum to
        // π·1400/40000.
        val basal = Math.PI * (100 + 400 + 900) / 40000.0
        assertEquals(basal, r.areaBasalM2, 1e-12)
        // A 2500 m² plot scales by 10000/2500 = 4 per hectare.
        assertEquals(4 * basal, r.areaBasalPorHaM2!!, 1e-12)
        // Only the two live trees count: (10+20)/2 = 15 for the mean and √((100+400)/2) = √250 for
        // the quadratic mean.
        assertEquals(15.0, r.dapMedioCm!!, 1e-9)
        assertEquals(Math.sqrt(250.0), r.dapQuadraticoCm!!, 1e-9)
        // Only the first tree gives a height, as the second has none and the third is dead.
        assertEquals(8.0, r.alturaMediaM!!, 1e-9)
        assertNull(Dendrometria.resumir(arvores, 0.0).nPorHa)
        assertEquals(10.0, Dendrometria.dapDeCap(10 * Math.PI), 1e-12)
    }

    @Test fun dapEntre18E20CmSoCabeNoEstagioMedio() {
        val i = EstagioSucessional.indicar(EstagioSucessional.Fitofisionomia.OMBROFILA_DENSA, 19.0, null, null)
        assertEquals(EstagioSucessional.Estagio.MEDIO, i.convergente)
    }
}
