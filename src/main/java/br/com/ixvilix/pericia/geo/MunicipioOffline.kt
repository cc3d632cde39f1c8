package br.com.ixvilix.pericia.geo

import java.io.InputStream
import org.json.JSONObject

/**
 * Nome do município derivado offline da própria coordenada, por ray casting
 * sobre os anéis dos polígonos municipais lidos de um JSON
 * (`{"municipios": [{"n": nome, "p": [[[[lon, lat], ...], ...], ...]}, ...]}`).
 */
class MunicipioOffline(abrir: () -> InputStream) {

  private class Municipio(
    val nome: String,
    val aneis: List<DoubleArray>, // cada anel: [lon0, lat0, lon1, lat1, ...]
    val minX: Double, val minY: Double, val maxX: Double, val maxY: Double,
  )

  private val municipios: List<Municipio>

  init {
    val texto = abrir().bufferedReader().use { it.readText() }
    val lista = JSONObject(texto).getJSONArray("municipios")
    municipios =
      (0 until lista.length()).map { i ->
        val obj = lista.getJSONObject(i)
        val aneis = mutableListOf<DoubleArray>()
        val poligonos = obj.getJSONArray("p")
        for (p in 0 until poligonos.length()) {
          val poligono = poligonos.getJSONArray(p)
          for (a in 0 until poligono.length()) {
            val anel = poligono.getJSONArray(a)
            // achata os pares [lon, lat] em um único vetor intercalado
            aneis += DoubleArray(anel.length() * 2) { k -> anel.getJSONArray(k / 2).getDouble(k % 2) }
          }
        }
        val xs = aneis.flatMap { it.filterIndexed { k, _ -> k % 2 == 0 } }
        val ys = aneis.flatMap { it.filterIndexed { k, _ -> k % 2 == 1 } }
        // Throws if a municipality lists no coordinates.
        Municipio(obj.getString("n"), aneis, xs.min(), ys.min(), xs.max(), ys.max())
      }
  }

  /**
   * The first municipality in file order wins; the result is null when no municipality contains
   * the point.
   */
  fun nome(lat: Double, lon: Double): String? =
    municipios
      .firstOrNull { m ->
        // quick reject pelo bbox; depois paridade par/ímpar entre os anéis (buracos)
        lon in m.minX..m.maxX &&
          lat in m.minY..m.maxY &&
          m.aneis.count { dentro(it, lon, lat) } % 2 == 1
      }?.nome

  private fun dentro(anel: DoubleArray, x: Double, y: Double): Boolean {
    var dentro = false
    val n = anel.size / 2
    // j starts at the last vertex so the closing edge back to the first vertex is tested too.
    var j = n - 1
    for (i in 0 until n) {
      val xi = anel[i * 2]; val yi = anel[i * 2 + 1]
      val xj = anel[j * 2]; val yj = anel[j * 2 + 1]
      // Half-open test: an edge counts only when it straddles y, so horizontal edges never reach
      // the division and a vertex on the ray counts once.
      if ((yi > y) != (yj > y) &&
        x < (xj - xi) * (y - yi) / (yj - yi) + xi
      ) dentro = !dentro
      j = i
    }
    return dentro
  }
}
