package br.com.ixvilix.pericia.florestal

/**
 * Corte de ÁRVORE ISOLADA: cálculo do volume do fuste e conversão a estéreo.
 */
object CorteArvoreIsolada {

    /** Limite de indivíduos por hectare. */
    const val LIMITE_INDIVIDUOS_HA = 15

    /** Fator de conversão de m³ para metros estéreos (árvore nativa). */
    const val ESTEREO_POR_M3_NATIVA = 1.5

    /** Fonte citável do fator — exibir ao lado do número. */
    const val FONTE_ESTEREO =
        "Res. Conjunta SEMAD/IEF nº 3.102/2021, Anexo I, item 2.1"

    /**
     * Volume do fuste (m³) = π/4 × DAP² × altura × fator de forma; 0.0 se alguma
     * dimensão não for positiva.
     */
    fun volumeM3(dapCm: Double, alturaM: Double, fatorForma: Double): Double {
        // Any non-positive input yields 0.0, never a negative volume.
        if (dapCm <= 0.0 || alturaM <= 0.0 || fatorForma <= 0.0) return 0.0
        // DAP arrives in cm; converting to meters keeps the result in m³.
        val dapM = dapCm / 100.0
        // Example: DAP 40 cm, height 10 m, form factor 0.7 gives 0.7854 × 0.16 × 10 × 0.7 ≈ 0.88
        // m³.
        return (Math.PI / 4.0) * dapM * dapM * alturaM * fatorForma
    }

    /** Conversão a estéreo só para origem nativa; null nas demais. */
    fun estereo(m3: Double, origem: OrigemArvoreIsolada): Double? =
        if (origem == OrigemArvoreIsolada.NATIVA) ESTEREO_POR_M3_NATIVA * m3 else null
}
