package br.com.ixvilix.pericia.geo

import org.locationtech.jts.geom.Geometry

/** Uma feição: identificador, geometria e seus atributos (nome->valor). */
data class Feicao(
    val fid: Long,
    val geometria: Geometry,
    val atributos: Map<String, String>,
)
