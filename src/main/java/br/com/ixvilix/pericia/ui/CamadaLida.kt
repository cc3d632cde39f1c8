/*
 * Pairs a user layer with its features, each a JTS geometry plus string attributes.
 */
package br.com.ixvilix.pericia.ui

import br.com.ixvilix.pericia.dados.CamadaUsuario
import org.locationtech.jts.geom.Geometry

internal class CamadaLida(
    val camada: CamadaUsuario,
    val feicoes: List<Pair<Geometry, Map<String, String>>>,
)
