package br.com.ixvilix.pericia.medicoes

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Séries de nível sonoro: cálculo do Leq ponderado por tempo, resumo e
 * exportação para CSV (ponto a ponto, com hora e coordenada).
 */
object SerieRuido {

    /** Leq (dB) de uma lista de níveis — energética, sem ponderação temporal. */
    fun leq(niveisDb: List<Double>): Double? {
        // An empty list yields null rather than dividing by zero.
        if (niveisDb.isEmpty()) return null
        val soma = niveisDb.sumOf { 10.0.pow(it / 10.0) }
        // Energetic mean, e.g. 60 and 70 dB give 10·log10((10^6 + 10^7)/2) ≈ 67.4 dB.
        return 10.0 * log10(soma / niveisDb.size)
    }

    /** Leq ponderado pela duração de cada medição (média energética por tempo). */
    fun leqPonderado(medicoes: List<MedicaoRuido>): Double? {
        val total = medicoes.sumOf { it.duracaoS }
        // Zero total duration also yields null, so callers can rely on a non-empty list whenever
        // this returns a value.
        if (medicoes.isEmpty() || total <= 0) return null
        // Example: 60 dB for 30 s and 70 dB for 10 s give 10·log10(1.3·10^8 / 40) ≈ 65.1 dB.
        val soma = medicoes.sumOf { it.duracaoS * 10.0.pow(it.leqDb / 10.0) }
        return 10.0 * log10(soma / total)
    }

    data class Resumo(val medicoes: Int, val leqDb: Double, val maxDb: Double)

    fun resumo(medicoes: List<MedicaoRuido>, noturno: Boolean): Resumo? {
        val filtradas = medicoes.filter { it.noturno == noturno }
        val leq = leqPonderado(filtradas) ?: return null
        /**
         * maxOf cannot hit an empty list here, because the line above already returned null for
         * it.
         */
        val max = filtradas.maxOf { it.maxDb }
        return Resumo(filtradas.size, leq, max)
    }

    /** Exporta a série em CSV, uma linha por ponto (com hora e coordenada). */
    fun csv(medicoes: List<MedicaoRuido>): String {
        // The ';' inside the pattern splits date and time into the two header columns data and
        // hora.
        val fmt = SimpleDateFormat("dd/MM/yyyy;HH:mm:ss", Locale("pt", "BR"))
        return buildString {
            append("ponto;data;hora;duracao_s;periodo;leq_db;min_db;max_db;latitude;longitude\n")
            for (m in medicoes.sortedBy { it.inicio }) {
                val linha = listOf(
                    m.rotulo.replace(";", ","),
                    fmt.format(Date(m.inicio)),
                    m.duracaoS.toString(),
                    if (m.noturno) "noturno" else "diurno",
                    f(m.leqDb, 1),
                    f(m.minDb, 1),
                    f(m.maxDb, 1),
                    f(m.lat, 6),
                    f(m.lon, 6),
                )
                append(linha.joinToString(";")).append('\n')
            }
        }
    }

    private fun f(v: Double?, casas: Int): String {
        if (v == null) return ""
        // The pt-BR locale writes a decimal comma, which is why ';' is the field separator.
        return String.format(Locale("pt", "BR"), "%.${casas}f", v)
    }

    /** Lê a série gravada em JSON (vazio se inexistente ou corrompida). */
    fun ler(arquivo: File): List<MedicaoRuido> = runCatching {
        // Any missing key or wrong type discards the whole series, not just one record.
        if (!arquivo.exists()) return emptyList()
        val arr = JSONArray(arquivo.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MedicaoRuido(
                inicio = o.getLong("inicio"),
                duracaoS = o.getInt("duracao"),
                leqDb = o.getDouble("leq"),
                minDb = o.getDouble("min"),
                maxDb = o.getDouble("max"),
                noturno = o.getBoolean("noturno"),
                rotulo = o.getString("rotulo"),
                lat = if (o.has("lat")) o.getDouble("lat") else null,
                lon = if (o.has("lon")) o.getDouble("lon") else null,
            )
        }
    }.getOrElse {
        // A corrupted file is kept aside, so the next save does not write over it.
        arquivo.renameTo(File(arquivo.path + ".${System.currentTimeMillis()}.bak"))
        emptyList()
    }

    /** Grava a série em JSON com gravação atômica. */
    fun gravar(arquivo: File, medicoes: List<MedicaoRuido>) {
        val arr = JSONArray()
        for (m in medicoes) {
            arr.put(
                JSONObject().apply {
                    put("inicio", m.inicio)
                    put("duracao", m.duracaoS)
                    put("leq", m.leqDb)
                    put("min", m.minDb)
                    put("max", m.maxDb)
                    put("noturno", m.noturno)
                    put("rotulo", m.rotulo)
                    m.lat?.let { put("lat", it) }
                    m.lon?.let { put("lon", it) }
                }
            )
        }
        // Written beside the target, then renamed over it.
        val tmp = File(arquivo.parentFile, "${arquivo.name}.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(arquivo)
    }
}
