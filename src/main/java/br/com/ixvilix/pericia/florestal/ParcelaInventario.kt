/*
 * Immutable record of one sample plot, tied to its session by sessaoId, with optional coordinates
 * and volume.
 */
package br.com.ixvilix.pericia.florestal

data class ParcelaInventario(
    val id: Long = 0,
    val sessaoId: Long,
    val numero: Int,
    val lat: Double?,
    val lon: Double?,
    val precisaoM: Float?,
    val areaM2: Double,
    val volumeM3: Double?,
    val instante: Long,
)
