/*
 * Builds one semicolon-separated text with a header row and then one row per tree. Each tree's
 * plot number and area are looked up by parcelaId in two maps built from the plots list. Numbers
 * use a dot decimal, and every field passes through escapar before the fields are joined.
 */
package br.com.ixvilix.pericia.florestal

import java.util.Locale

/**
 * Planilha CSV (uma linha por árvore) de um ou mais inventários. Vários
 * inventários saem num arquivo só, coluna `parcela` identificando de
 * qual unidade amostral veio cada árvore.
 */
object InventarioCsv {

    fun gerar(parcelas: List<ParcelaInventario>, arvores: List<ArvoreInventario>): String {
        // A tree whose parcelaId matches no plot gets empty plot number and area cells. If two
        // plots share an id, associate keeps the last one.
        val numParcela = parcelas.associate { it.id to it.numero }
        val areaParcela = parcelas.associate { it.id to it.areaM2 }
        val sb = StringBuilder()
        sb.append(
            "parcela;area_parcela_m2;placa;especie;cap_cm;dap_cm;dap_origem;" +
                "altura_total_m;altura_fuste_m;area_seccional_m2;" +
                "morta;ameacada_ou_imune;observacao\n",
        )
        arvores.forEach { a ->
            val linha = listOf(
                numParcela[a.parcelaId]?.toString().orEmpty(),
                areaParcela[a.parcelaId]?.let { num(it, 1) }.orEmpty(),
                a.placa ?: "",
                a.especie ?: "",
                a.capCm?.let { num(it, 1) } ?: "",
                num(a.dapCm, 2),
                if (a.capCm != null) "calculado do CAP" else "medido",
                a.alturaM?.let { num(it, 1) } ?: "",
                a.alturaFusteM?.let { num(it, 1) } ?: "",
                num(Dendrometria.areaSeccionalM2(a.dapCm), 5),
                if (a.morta) "sim" else "nao",
                if (a.ameacadaOuImune) "sim" else "nao",
                a.observacao ?: "",
            ).joinToString(";") { escapar(it) }
            sb.append(linha).append('\n')
        }
        return sb.toString()
    }

    /**
     * Locale.US keeps the dot as the decimal separator on any device, so num(12.345, 1) gives
     * "12.3".
     */
    private fun num(v: Double, casas: Int): String =
        String.format(Locale.US, "%.${casas}f", v)

    fun escapar(v: String): String {
        // A field is quoted only when it contains ;, ", CR or LF, and inner quotes are doubled, so
        // a"b becomes "a""b".
        val precisaAspas = v.any { it == ';' || it == '"' || it == '\n' || it == '\r' }
        return if (precisaAspas) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }
}
