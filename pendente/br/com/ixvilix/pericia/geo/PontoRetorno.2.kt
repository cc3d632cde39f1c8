package br.com.ixvilix.pericia.geo

import br.com.ixvilix.pericia.dados.Foto

// Peça de PontoRetorno.kt: este membro entra no `object PontoRetorno` quando dados.Foto existir.
object PontoRetorno {
    /** Volta à posição e à direção (azimute magnético) de uma foto anterior. */
    fun orientar(antes: Foto, lat: Double, lon: Double, precisaoM: Float, azimuteAtual: Float?): Guia =
        orientar(antes.lat, antes.lon, antes.azimuteGraus, lat, lon, precisaoM, azimuteAtual)
}
