package br.com.ixvilix.pericia.documento

import java.util.Locale

/**
 * Lê, de forma conservadora, o valor que um documento traz para UMA ferramenta do app.
 *
 * Regra de ouro: só entende números e unidades por conta própria. Não interpreta valor "bruto"
 * (que depende do contexto), não identifica o alvo ("a captação deste ano") e não decide se a
 * ferramenta se aplica. Em qualquer dúvida, não afirma leitura.
 */
object ValorDoDocumento {

    /** Aceita "6.941,70", "6941,7", "1.234.567,8", "6941.7", "1723". */
    fun numero(s: String): Double? {
        val t = s.trim()
        // Dots count as thousands separators only in strict groups of three, as in "1.234.567,8".
        // "6941.7" fails the pattern, so its dot stays decimal, but "1.154" becomes 1154, not
        // 1.154.
        val limpo = if (t.matches(Regex("""^\d{1,3}(\.\d{3})+(,\d+)?$"""))) {
            t.replace(".", "").replace(',', '.') // 1.234,56 → 1234.56
        } else {
            t.replace(',', '.')                  // 1723,5 → 1723.5
        }
        return limpo.toDoubleOrNull()
    }

    /** "10,2 L/s" → (10,2, "l/s"); "1.154 m³/h" → (1154, "m³/h"). */
    private fun partes(valor: String): Pair<Double, String>? {
        val m = Regex("""^\s*([\d.,]+)\s*(.+?)\s*$""").find(valor) ?: return null
        val n = numero(m.groupValues[1]) ?: return null
        // Locale.ROOT keeps unit matching independent of the device locale.
        return n to m.groupValues[2].lowercase(Locale.ROOT)
    }

    /** Valor expresso em vazão → L/s. Só converte unidades claras; "mês/mil hab" etc. ficam fora. */
    fun vazaoLs(valor: String): Double? {
        val (n, u) = partes(valor) ?: return null
        return when {
            u.startsWith("l/s") || u.startsWith("litros/s") || u.startsWith("litros por s") -> n
            u == "m³/s" || u == "m3/s" -> n * 1000.0
            // 1 m³ = 1000 L. Per hour, 1000/3600 = 1/3.6, so 1154 m³/h ≈ 320.6 L/s. Per day,
            // 1000/86400 = 1/86.4.
            u == "m³/h" || u == "m3/h" -> n / 3.6
            u == "m³/dia" || u == "m3/dia" -> n / 86.4
            else -> null
        }
    }

    /** Valor expresso em área → hectares. Converte m² sozinho; "mil plantas" etc. ficam fora. */
    fun areaHa(valor: String): Double? {
        val (n, u) = partes(valor) ?: return null
        return when {
            Regex("""^ha\b""").containsMatchIn(u) || u.startsWith("hectare") -> n
            u == "m²" || u == "m2" -> n / 10_000.0
            else -> null
        }
    }

    /** Volume em m³, se a unidade já for m³. */
    fun volumeM3(valor: String): Double? {
        val (n, u) = partes(valor) ?: return null
        return if (u == "m³" || u == "m3") n else null
    }

    /** O que o app mandou para uma ferramenta. */
    data class Enviado(val ferramenta: String, val valor: Double, val unidade: String, val origem: String)
}
