package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Paleta do app, com variantes clara e escura.
 *
 * As cores dependentes do tema são calculadas a cada leitura via [claro], e o
 * estado vive num State global, então trocar o tema recompõe quem as lê.
 */
object Cores {
    /** Alterne para mudar a paleta; observado pelo Compose através de `mutableStateOf`. */
    var claro by mutableStateOf(false)

    /** Acento sólido estático, idêntico nos dois temas. */
    private val acentoSolidoCor = Color(0xFF1B7F3B)

    // Base: fundo, superfícies, linhas e textos.
    val fundo: Color get() = Color(if (claro) 0xFFF6F7F5 else 0xFF0C0D0F)
    /**
     * Each getter reads claro on every access, so Compose tracks it. Storing these in plain vals
     * would freeze the theme at creation.
     */
    val superficie: Color get() = Color(if (claro) 0xFFFFFFFF else 0xFF121418)
    val linha: Color get() = Color(if (claro) 0xFFD9DEE2 else 0xFF1E2227)
    val texto: Color get() = Color(if (claro) 0xFF14171A else 0xFFE8EAED)
    val textoFraco: Color get() = Color(if (claro) 0xFF4B545C else 0xFFB9BFC6)

    /** Títulos de bloco, suave e médio, como [textoFraco]. */
    val rotulo: Color get() = textoFraco
    val textoSoft: Color get() = textoFraco
    val textoMuted: Color get() = Color(if (claro) 0xFF6B737A else 0xFF8A9097)

    // Acento — cor principal e uma tinta "clara" (tags/realces).
    val acento: Color get() = Color(if (claro) 0xFF17703A else 0xFF7FD18F)
    val acentoClaro: Color get() = Color(if (claro) 0xFFE2F2E6 else 0xFF16301F)
    /**
     * Returns the static color, so it never changes with claro.
     */
    val acentoSolido: Color get() = acentoSolidoCor

    // Atenção.
    val atencao: Color get() = Color(if (claro) 0xFF7A5200 else 0xFFD8A93A)
    val atencaoClaro: Color get() = Color(if (claro) 0xFFFFF2D2 else 0xFF2E2512)

    /** Destaque do potencial alternativo. */
    val ouro: Color get() = Color(if (claro) 0xFF8A6100 else 0xFFE0B84F)

    // Alerta.
    val alerta: Color get() = Color(if (claro) 0xFFB3261E else 0xFFE4736F)
    val alertaClaro: Color get() = Color(if (claro) 0xFFFCE6E4 else 0xFF351B1A)
    /** Risco grave (lacuna da base), o mesmo vermelho do alerta. */
    val riscoGrave: Color get() = alerta
    /**
     * This is a plain val, not a getter. It is computed once, is identical in both themes, and
     * reading it never subscribes to claro.
     */
    val alertaSolido: Color = Color(0xFFB91C1C)
}
