package br.com.ixvilix.pericia.geo

import java.util.Locale

/** Formatos de coordenada que a legenda da foto e as configurações oferecem. */
enum class FormatoCoordenada { UTM, GRAUS_DECIMAIS, GMS }

/**
 * Formata um ponto (lat/lon) no formato de coordenada escolhido — UTM, graus decimais ou GMS.
 */
fun formatarPreferido(lat: Double, lon: Double, formato: FormatoCoordenada): String = when (formato) {
    // Decimal degrees put latitude first and use a dot separator under any locale.
    FormatoCoordenada.UTM -> Utm.projetar(lat, lon).formatado()
    FormatoCoordenada.GRAUS_DECIMAIS -> "%.6f, %.6f".format(Locale.US, lat, lon)
    FormatoCoordenada.GMS -> Medicao.formatarGms(lat, lon)
}
