package br.com.ixvilix.pericia.geo

import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base cartográfica offline.
 *
 * Lê o catálogo de camadas, calcula os blocos que cobrem um raio ao redor de um ponto e
 * monta a URL do GetMap WMS de cada bloco em EPSG:3857.
 *
 * Esta é a parte pura — toca em `java.lang.Math` e não tem nada de Android, de modo que
 * roda em `test` comum e a conta é conferida na mão.
 */
object FundoOffline {

	/** Caminho do catálogo nos assets. */
	const val ASSET = "ide/fundo_offline.json"

	/** Quando definido, substitui o `servico` do asset (uma execução local aponta para outro servidor). */
	@Volatile
	var SERVICO: String? = null

	/** Uma camada do serviço, com o zoom mínimo a partir do qual entra na requisição. */
	data class Camada(val nome: String, val titulo: String, val zoomMinimo: Int)

	/** Raio em km e o zoom máximo associado a ele. */
	data class Raio(val km: Int, val zoomMaximo: Int)

	data class Catalogo(
		val nome: String,
		val servico: String,
		val atribuicao: String,
		val termos: String,
		val conferidoEm: String,
		val zoomMinimo: Int,
		val camadas: List<Camada>,
		val raios: List<Raio>,
	)

	/** Bloco de mapa no esquema XYZ (linha 0 no norte). */
	data class Bloco(val z: Int, val x: Int, val y: Int) {
		/** A mesma linha no esquema TMS, que conta a partir do sul. */
		val linhaTms: Int get() = (1 shl z) - 1 - y
	}

	fun lerCatalogo(json: String): Catalogo {
		val o = JSONObject(json)
		val c = o.getJSONArray("camadas")
		val r = o.getJSONArray("raios_km")
		return Catalogo(
			nome = o.getString("nome"),
			servico = o.getString("servico"),
			atribuicao = o.getString("atribuicao"),
			termos = o.getString("termos"),
			conferidoEm = o.getString("conferido_em"),
			zoomMinimo = o.getInt("zoom_minimo"),
			camadas = (0 until c.length()).map {
				val e = c.getJSONObject(it)
				// Without zoom_minimo the layer enters at every zoom.
				Camada(e.getString("nome"), e.getString("titulo"), e.optInt("zoom_minimo", 0))
			},
			raios = (0 until r.length()).map {
				val e = r.getJSONObject(it)
				Raio(e.getInt("raio"), e.getInt("zoom_maximo"))
			},
		)
	}

	/** Coordenada geográfica para o bloco de um zoom, pela fórmula-padrão (WGS84/Web Mercator).
	 *
	 * 	xtile = (lon + 180) / 360 · 2^z
	 * 	ytile = (1 - ln(tan(lat) + sec(lat)) / π) / 2 · 2^z
	 *
	 * Esquema XYZ; a conversão para TMS fica em `linhaTms`. */
	fun blocoDe(lat: Double, lon: Double, z: Int): Bloco {
		val n = 1 shl z
		// Web Mercator is square only up to ±85.05112878°. Past that, y leaves [0, 2^z), and at
		// ±90° the secant is infinite.
		val latR = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878)) // a projeção morre nos polos
		// lon = 180 gives x = n exactly, so the clamp keeps it on the last column.
		val x = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
		// North gives smaller y. At lat 0, z = 1, the log is ln(1) = 0, so y = floor(0.5 · 2) = 1.
		val y = floor((1.0 - ln(tan(latR) + 1.0 / cos(latR)) / Math.PI) / 2.0 * n)
			.toInt().coerceIn(0, n - 1)
		return Bloco(z, x, y)
	}

	/**
	 * Os blocos que cobrem a caixa de [raioKm] ao redor de (lat, lon), zoom a zoom.
	 */
	fun blocos(lat: Double, lon: Double, raioKm: Double, zMin: Int, zMax: Int): List<Bloco> {
		// Meia largura da caixa em graus de latitude e longitude.
		val dLat = raioKm / 111.32
		// A degree of longitude shrinks by cos(lat). For 10 km at lat -23, cos ≈ 0.9205, so dLon ≈
		// 0.0976°. Near the poles dLon grows huge, and blocoDe clamps x.
		val dLon = raioKm / (111.32 * cos(Math.toRadians(lat)))
		return (zMin..zMax).flatMap { z ->
			val nw = blocoDe(lat + dLat, lon - dLon, z)
			val se = blocoDe(lat - dLat, lon + dLon, z)
			// x cresce para leste, y cresce para sul.
			(nw.x..se.x).flatMap { x -> (nw.y..se.y).map { y -> Bloco(z, x, y) } }
		}
	}

	/** Retângulo do bloco em EPSG:3857, na ordem que o WMS pede: oeste, sul, leste, norte. */
	fun caixa3857(b: Bloco): DoubleArray {
		val meio = 20037508.342789244
		// Each zoom halves the side. At z = 0 it is 40075016.686 m, and at z = 1 it is
		// 20037508.343 m.
		val lado = 2 * meio / (1 shl b.z)
		return doubleArrayOf(
			-meio + b.x * lado,
			meio - (b.y + 1) * lado,
			-meio + (b.x + 1) * lado,
			meio - b.y * lado,
		)
	}

	/** Camadas que entram numa requisição ao zoom dado. */
	fun camadasNoZoom(c: Catalogo, z: Int): List<String> =
		c.camadas.filter { z >= it.zoomMinimo }.map { it.nome }

	/** URL do GetMap WMS de um bloco. */
	fun url(c: Catalogo, b: Bloco): String {
		// Locale.US forces a decimal point. A comma would be confused with the commas that
		// separate the bbox values.
		val (w, s, e, n) = caixa3857(b).map { String.format(Locale.US, "%.3f", it) }
		val camadas = camadasNoZoom(c, b.z).joinToString(",")
		return "${SERVICO ?: c.servico}?service=WMS&version=1.1.1&request=GetMap&layers=$camadas" +
			"&styles=&srs=EPSG:3857&bbox=$w,$s,$e,$n" +
			"&width=256&height=256&format=image/png&transparent=false"
	}

	/**
	 * Tamanho estimado de [qtdBlocos], em MiB, contando 20 KB por bloco.
	 */
	fun estimativaMb(qtdBlocos: Int): Double = qtdBlocos * 20.0 / 1024.0
}
