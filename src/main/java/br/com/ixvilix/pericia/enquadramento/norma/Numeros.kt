package br.com.ixvilix.pericia.enquadramento.norma

import java.text.NumberFormat
import java.util.Locale

/** Leitura tolerante do número que o operador digita. */
object Numeros {

    private val fmt: NumberFormat = NumberFormat.getNumberInstance(Locale("pt", "BR")).apply {
        maximumFractionDigits = 4
    }

    /** Guarda só dígitos e UMA vírgula, que só entra depois de algum dígito. */
    fun filtrar(bruto: String): String = buildString {
        var jaTemSeparador = false
        for (ch in bruto) {
            when {
                ch.isDigit() -> append(ch)
                (ch == ',' || ch == '.') && !jaTemSeparador && isNotEmpty() -> {
                    jaTemSeparador = true
                    append(',')
                }
            }
        }
    }

    fun ler(texto: String): Double? {
        val limpo = filtrar(texto).replace(',', '.')
        if (limpo.isEmpty() || limpo == ".") return null
        // Zero yields null, as do digit strings long enough to overflow to infinity. Negatives
        // cannot occur, because filtrar drops the sign.
        return limpo.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
    }

    fun porExtenso(n: Double): String = fmt.format(n)
}

/** Junta o número à forma singular (para 1 e -1) ou plural. */
fun plural(n: Number, um: String, varios: String): String =
    "$n ${if (n.toLong() == 1L || n.toLong() == -1L) um else varios}"
