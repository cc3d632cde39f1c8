package br.com.ixvilix.pericia.geo

/**
 * Coordenadas locais em metros (leste/norte) relativas ao primeiro ponto.
 * WGS84 vira UTM no mesmo hemisfério/zona do primeiro ponto.
 */
object PontosLocais {
  data class PontoLocal(val lesteM: Double, val norteM: Double)

  fun relativos(pontos: List<Pair<Double, Double>>): List<PontoLocal> {
    if (pontos.isEmpty()) return emptyList()
    val (latRef, lonRef) = pontos.first()
    /**
     * Zone and hemisphere come from the first point only, so every point is projected into one
     * common grid.
     */
    val zona = Utm.zonaDe(lonRef)
    val sul = latRef < 0.0
    val ref = Utm.projetar(latRef, lonRef, zona, sul)
    return pontos.map { (lat, lon) ->
      val c = Utm.projetar(lat, lon, zona, sul)
      PontoLocal(c.easting - ref.easting, c.northing - ref.northing)
    }
  }
}
