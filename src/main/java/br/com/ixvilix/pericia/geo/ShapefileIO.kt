package br.com.ixvilix.pericia.geo

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

/** Leitura e escrita de Shapefile direto nos bytes. */
object ShapefileIO {

  data class Lido(
    val feicoes: List<Pair<Geometry, Map<String, String>>>,
    val avisos: List<String>,
  )

  class Recusado(motivo: String) : Exception(motivo)

  private val fabrica = GeometryFactory()

  // ---------------------------------------------------------- LEITURA -----

  /** Lê um .zip contendo um Shapefile (um ou mais .shp). */
  fun lerZip(bytes: ByteArray): Lido {
    val entradas = mutableMapOf<String, ByteArray>()
    ZipInputStream(bytes.inputStream()).use { zis ->
      var e = zis.nextEntry
      while (e != null) {
        if (!e.isDirectory) {
          val nome = e.name.substringAfterLast('/').lowercase()
          if (!nome.startsWith("._")) entradas[nome] = zis.readBytes()
        }
        zis.closeEntry()
        e = zis.nextEntry
      }
    }
    val shps = entradas.keys.filter { it.endsWith(".shp") }
    if (shps.isEmpty()) {
      throw Recusado("Nenhum .shp dentro do .zip.")
    }

    val todas = mutableListOf<Pair<Geometry, Map<String, String>>>()
    val avisos = mutableListOf<String>()
    for (shp in shps) {
      val base = shp.removeSuffix(".shp")
      val parcial =
        ler(
          entradas.getValue(shp),
          entradas["$base.dbf"],
          entradas["$base.prj"]?.toString(Charsets.UTF_8),
          entradas["$base.cpg"]?.toString(Charsets.US_ASCII),
        )
      todas += parcial.feicoes
      avisos += parcial.avisos.map { if (shps.size > 1) "$base: $it" else it }
    }
    return Lido(todas, avisos)
  }

  /** Sistema de coordenadas declarado no .prj (ou inferido pelas amostras). */
  class Sistema(
    val converter: (Double, Double) -> Coordinate,
    val aviso: String?,
  )

  internal fun sistemaDoPrj(prj: String?, amostraX: Double?, amostraY: Double?): Sistema {
    val wkt = prj?.uppercase()?.replace(" ", "")?.replace("_", "")
    if (wkt == null) {
      val geografico =
        amostraX == null || (amostraX in -180.0..180.0 && (amostraY ?: 0.0) in -90.0..90.0)
      if (!geografico) {
        throw Recusado(
          "O Shapefile veio sem .prj e as coordenadas parecem estar em metros. " +
            "Inclua o .prj no .zip (ou exporte em SIRGAS 2000 geográfico) para o app saber onde elas ficam."
        )
      }
      return Sistema({ x, y -> Coordinate(x, y) }, "Sem .prj: coordenadas lidas como graus em SIRGAS 2000.")
    }

    // Projetado sem UTM (LCC etc.): recusa em vez de tratar as coordenadas como graus.
    if ("PROJCS" in wkt && "UTM" !in wkt && "TRANSVERSEMERCATOR" !in wkt) {
      throw Recusado(
        "Projeção não suportada no .prj (só geográfico ou UTM). " +
          "Reprojete para SIRGAS 2000 geográfico ou UTM e importe de novo."
      )
    }

    val aviso =
      when {
        "SAD69" in wkt || "SOUTHAMERICAN1969" in wkt ->
          "Datum SAD 69: o app não converte datum — as feições podem aparecer dezenas de metros " +
            "deslocadas em relação ao SIRGAS 2000."
        "CORREGOALEGRE" in wkt ->
          "Datum Córrego Alegre: o app não converte datum — as feições podem aparecer deslocadas " +
            "em relação ao SIRGAS 2000."
        else -> null
      }

    if ("PROJCS" in wkt) {
      // Zona: "ZONE23S" (hemisfério opcional), "UTM23S", "FUSO23S", "ZONA23S" ou pelo meridiano central.
      val (zona, hemisferio) =
        Regex("ZONE(\\d{1,2})([NS])?").find(wkt)?.let {
          it.groupValues[1].toInt() to it.groupValues[2].takeIf(String::isNotEmpty)
        } ?: Regex("(?:UTM|FUSO|ZONA)(\\d{1,2})([NS])").find(wkt)?.let {
          it.groupValues[1].toInt() to it.groupValues[2]
        } ?: zonaPeloMeridiano(wkt)
          ?: throw Recusado(
            "Não consegui ler a zona UTM no .prj. Reexporte com a zona no nome do sistema " +
              "(ex.: SIRGAS 2000 / UTM zone 23S)."
          )
      val sul =
        when {
          hemisferio == "S" -> true
          hemisferio == "N" -> false
          else -> // Sem hemisfério: FALSE_NORTHING positivo (ou ausente) = hemisfério sul.
            Regex("FALSENORTHING\",(\\d+)").find(wkt)?.groupValues?.get(1)?.toDoubleOrNull()?.let {
              it > 0
            } ?: true
        }
      return Sistema({ x, y -> Utm.inverter(x, y, zona, sul).let { (lat, lon) -> Coordinate(lon, lat) } }, aviso)
    }
    // Geográfico: coordenadas já em graus.
    return Sistema({ x, y -> Coordinate(x, y) }, aviso)
  }

  /** Zona UTM derivada do meridiano central do .prj; null se ausente ou fora de 1..60. */
  private fun zonaPeloMeridiano(wkt: String): Pair<Int, String?>? {
    val meridiano =
      Regex("CENTRALMERIDIAN\",(-?[\\d.]+)").find(wkt)?.groupValues?.get(1)?.toDoubleOrNull()
        ?: return null
    val zona = ((183.0 + meridiano) / 6.0).toInt()
    return if (zona in 1..60) zona to null else null
  }

  fun ler(shp: ByteArray, dbf: ByteArray?, prj: String?, cpg: String? = null): Lido {
    val buf = ByteBuffer.wrap(shp)
    if (shp.size < 100 || buf.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
      throw Recusado("Arquivo .shp inválido.")
    }

    val sistema = sistemaDoPrj(prj, buf.order(ByteOrder.LITTLE_ENDIAN).getDouble(36), buf.order(ByteOrder.LITTLE_ENDIAN).getDouble(44))
    val atributos = dbf?.let { lerDbf(it, charsetDe(cpg)) } ?: emptyList()

    val feicoes = mutableListOf<Pair<Geometry, Map<String, String>>>()
    // Um registro corrompido não derruba o arquivo inteiro: ele é ignorado (e reportado) e a
    // contagem de leitura dos registros segue na ordem original, para alinhar com os atributos
    // do .dbf mesmo quando um intermediário veio vazio ou de tipo não suportado.
    var ignorados = 0
    var indiceRegistro = 0
    var pos = 100
    while (pos + 8 <= shp.size) {
      val tamanhoBytes = buf.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2
      val inicio = pos + 8
      if (inicio + tamanhoBytes > shp.size || tamanhoBytes < 4) break
      val g =
        runCatching { lerRegistro(buf, inicio, sistema) }.getOrNull()
      if (g != null) {
        feicoes += g to (atributos.getOrNull(indiceRegistro) ?: emptyMap())
      } else {
        ignorados++
      }
      indiceRegistro++
      pos = inicio + tamanhoBytes
    }

    val avisos = buildList {
      sistema.aviso?.let(::add)
      if (ignorados > 0) add("$ignorados registro(s) vazio(s) ou de tipo não suportado foram ignorados.")
      if (dbf == null) add("Sem .dbf: as feições vieram sem atributos (nome, área declarada...).")
    }
    return Lido(feicoes, avisos)
  }

  private fun lerRegistro(b: ByteBuffer, inicio: Int, s: Sistema): Geometry? {
    b.order(ByteOrder.LITTLE_ENDIAN)
    return when (val tipo = b.getInt(inicio)) {
      0 -> null // Nulo
      1, 11, 21 -> // Point / PointZ / PointM
        fabrica.createPoint(s.converter(b.getDouble(inicio + 4), b.getDouble(inicio + 12)))
      3, 5, 13, 15, 23, 25 -> { // PolyLine / Polygon (+Z / +M)
        val nPartes = b.getInt(inicio + 36)
        val nPontos = b.getInt(inicio + 40)
        require(nPartes >= 0 && nPontos >= 0 && inicio + 44L + 4L * nPartes + 16L * nPontos <= b.limit()) {
          "Registro com número de partes ou pontos inválido."
        }
        val partes = (0 until nPartes).map { b.getInt(inicio + 44 + it * 4) } + nPontos
        require(partes.zipWithNext().all { (a, c) -> a in 0..c }) { "Registro com índices de partes inválidos." }
        val base = inicio + 44 + nPartes * 4
        fun pontoEm(i: Int): Coordinate = s.converter(b.getDouble(base + i * 16), b.getDouble(base + i * 16 + 8))
        val aneis = (0 until nPartes).map { (partes[it] until partes[it + 1]).map(::pontoEm) }

        if (tipo % 10 == 3) {
          // Polilinha: LineString ou MultiLineString.
          val linhas = aneis.filter { it.size >= 2 }.map { fabrica.createLineString(it.toTypedArray()) }
          when (linhas.size) {
            0 -> null
            1 -> linhas[0]
            else -> fabrica.createMultiLineString(linhas.toTypedArray())
          }
        } else {
          montarPoligonos(aneis)
        }
      }
      8, 18, 28 -> { // MultiPoint
        val n = b.getInt(inicio + 36)
        require(n >= 0 && inicio + 40L + 16L * n <= b.limit()) { "Registro com número de pontos inválido." }
        val pts = (0 until n).map { i ->
          fabrica.createPoint(s.converter(b.getDouble(inicio + 40 + i * 16), b.getDouble(inicio + 40 + i * 16 + 8)))
        }
        if (pts.size == 1) pts[0] else fabrica.createMultiPoint(pts.toTypedArray())
      }
      else -> null
    }
  }

  /** Anéis horários são cascas; anti-horários, furos. Furo vai para a casca anterior. */
  private fun montarPoligonos(aneis: List<List<Coordinate>>): Geometry? {
    val poligonos = mutableListOf<Pair<LinearRing, MutableList<LinearRing>>>()
    for (pontos in aneis) {
      if (pontos.size < 3) continue
      val coords = (if (pontos.first().equals2D(pontos.last())) pontos else pontos + pontos.first())
        .toTypedArray()
      if (coords.size < 4) continue
      val anel = fabrica.createLinearRing(coords)
      val horario = !(Orientation.isCCW(anel.coordinates))
      if (horario || poligonos.isEmpty()) {
        poligonos += anel to mutableListOf()
      } else {
        poligonos.last().second += anel
      }
    }
    val lista = poligonos.map { (casca, furos) -> fabrica.createPolygon(casca, furos.toTypedArray()) }
    return when (lista.size) {
      0 -> null
      1 -> lista[0]
      else -> fabrica.createMultiPolygon(lista.toTypedArray())
    }
  }

  private fun charsetDe(cpg: String?): Charset {
    val nome = cpg?.trim()?.uppercase() ?: return Charsets.ISO_8859_1
    return when {
      "UTF" in nome -> Charsets.UTF_8
      "1252" in nome -> runCatching { Charset.forName("windows-1252") }.getOrDefault(Charsets.ISO_8859_1)
      else -> runCatching { Charset.forName(nome) }.getOrDefault(Charsets.ISO_8859_1)
    }
  }

  internal fun lerDbf(d: ByteArray, cs: Charset): List<Map<String, String>> {
    if (d.size < 32) return emptyList()
    val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
    val n = b.getInt(4)
    val tamCab = b.getShort(8).toInt() and 0xFFFF
    val tamReg = b.getShort(10).toInt() and 0xFFFF
    data class Campo(val nome: String, val tam: Int)
    val campos = mutableListOf<Campo>()
    var p = 32
    while (p + 32 <= tamCab && d[p] != 0x0D.toByte()) {
      val nome = String(d, p, 11, Charsets.US_ASCII).trimEnd('\u0000', ' ')
      val tam = d[p + 16].toInt() and 0xFF
      campos += Campo(nome, tam)
      p += 32
    }
    val saida = mutableListOf<Map<String, String>>()
    for (r in 0 until n) {
      val ini = tamCab + r * tamReg
      if (ini + tamReg > d.size) break
      var o = ini + 1 // primeiro byte do registro é a marca de excluído
      saida += campos.associate { c ->
        val valor = String(d, o, c.tam, cs).trim()
        o += c.tam
        c.nome to valor
      }
    }
    return saida
  }

  // --------------------------------------------------------- ESCRITA ------

  /**
   * Grava as geometrias como Shapefile num .zip. Geometrias de tipos diferentes vão em camadas
   * separadas (um shapefile é de um tipo só), e os atributos de cada feição acompanham.
   */
  fun gravarZip(nomeBase: String, feicoes: List<Pair<Geometry, Map<String, String>>>, destino: File): File {
    val porCamada =
      feicoes
        .flatMap { (g, attrs) -> separar(g).map { it to attrs } }
        .groupBy { Geometria.tipoDe(it.first) }
        .filterKeys { it != Geometria.Tipo.OUTRO }
    require(porCamada.isNotEmpty()) { "Nenhuma geometria para exportar." }

    val base = nomeBase.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "camada" }
    ZipOutputStream(destino.outputStream()).use { zip ->
      for ((tipo, itens) in porCamada) {
        val sufixo =
          if (porCamada.size == 1) {
            ""
          } else {
            when (tipo) {
              Geometria.Tipo.POLIGONO -> "_poligonos"
              Geometria.Tipo.LINHA -> "_linhas"
              else -> "_pontos"
            }
          }
        val nome = "$base$sufixo"
        val (shp, shx) = shpEShx(tipo, itens.map { it.first })
        // Polígono leva área (ha) e perímetro (m) calculados nos atributos.
        val extras =
          if (tipo == Geometria.Tipo.POLIGONO) {
            itens.map { (g, _) ->
              val m = Geometria.medir(g)
              mapOf(
                "AREA_HA" to "%.4f".format(Locale.US, m.areaHa),
                "PERIM_M" to "%.2f".format(Locale.US, m.perimetroM),
              )
            }
          } else {
            itens.map { emptyMap<String, String>() }
          }
        val atributos = itens.mapIndexed { i, (_, attrs) -> attrs + extras[i] }

        fun entrada(ext: String, bytes: ByteArray) {
          zip.putNextEntry(ZipEntry("$nome.$ext"))
          zip.write(bytes)
          zip.closeEntry()
        }
        entrada("shp", shp)
        entrada("shx", shx)
        entrada("dbf", dbfTexto(atributos))
        entrada(
          "prj",
          ("GEOGCS[\"GCS_SIRGAS_2000\",DATUM[\"D_SIRGAS_2000\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]]," +
            "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]").toByteArray(Charsets.US_ASCII),
        )
        entrada("cpg", "UTF-8".toByteArray(Charsets.US_ASCII))
      }
    }
    return destino
  }

  /** MultiPoint e coleções heterogêneas viram geometrias simples; geometrias vazias são descartadas. */
  internal fun separar(g: Geometry): List<Geometry> = when {
    g is MultiPoint -> (0 until g.numGeometries).map { g.getGeometryN(it) }
    g is GeometryCollection && Geometria.tipoDe(g) == Geometria.Tipo.OUTRO ->
      (0 until g.numGeometries).flatMap { separar(g.getGeometryN(it)) }
    g.isEmpty -> emptyList()
    else -> listOf(g)
  }

  /** Corta um texto UTF-8 em no máximo [max] bytes sem partir um caractere multibyte. */
  internal fun cortarUtf8(texto: String, max: Int): ByteArray {
    val b = texto.toByteArray(Charsets.UTF_8)
    if (b.size <= max) return b
    var fim = max
    // Continuação UTF-8 tem os dois bits altos 10; cortar no meio produziria bytes inválidos.
    while (fim > 0 && (b[fim].toInt() and 0xC0) == 0x80) fim--
    return b.copyOf(fim)
  }

  // Conteúdo de um registro .shp (sem o cabeçalho de 8 bytes do registro).
  private fun conteudoRegistro(tipo: Geometria.Tipo, g: Geometry): ByteArray {
    val env = g.envelopeInternal
    if (tipo == Geometria.Tipo.PONTO) {
      val c = g.coordinates.first()
      return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(1).putDouble(c.x).putDouble(c.y).array() // tipo Point
    }
    val partes: List<Array<Coordinate>> =
      if (tipo == Geometria.Tipo.LINHA) {
        if (g is MultiLineString) (0 until g.numGeometries).map { g.getGeometryN(it).coordinates }
        else listOf(g.coordinates)
      } else {
        // Polígono: casca horária, furos anti-horários (convenção do Shapefile).
        val poligonos = if (g is MultiPolygon) (0 until g.numGeometries).map { g.getGeometryN(it) as Polygon } else listOf(g as Polygon)
        poligonos.flatMap { p ->
          val casca = p.exteriorRing.coordinates.let { if (Orientation.isCCW(it)) it.reversedArray() else it }
          val furos = (0 until p.numInteriorRing).map { i ->
            val anel = p.getInteriorRingN(i).coordinates
            if (Orientation.isCCW(anel)) anel else anel.reversedArray()
          }
          listOf(casca) + furos
        }
      }
    val nPontos = partes.sumOf { it.size }
    val b = ByteBuffer.allocate(44 + 4 * partes.size + 16 * nPontos).order(ByteOrder.LITTLE_ENDIAN)
    b.putInt(if (tipo == Geometria.Tipo.LINHA) 3 else 5) // PolyLine / Polygon
    b.putDouble(env.minX).putDouble(env.minY).putDouble(env.maxX).putDouble(env.maxY)
    b.putInt(partes.size).putInt(nPontos)
    var offset = 0
    partes.forEach { b.putInt(offset); offset += it.size }
    partes.forEach { anel -> anel.forEach { c -> b.putDouble(c.x).putDouble(c.y) } }
    return b.array()
  }

  /** Monta o .shp e o .shx (cada um com o próprio cabeçalho de 100 bytes) ao mesmo tempo. */
  internal fun shpEShx(tipo: Geometria.Tipo, geometrias: List<Geometry>): Pair<ByteArray, ByteArray> {
    val conteudos = geometrias.map { conteudoRegistro(tipo, it) }
    val envelopes = geometrias.map { it.envelopeInternal }
    val env = envelopes.reduce { acc, e -> Envelope(acc).apply { expandToInclude(e) } }
    val codigoTipo = when (tipo) { Geometria.Tipo.LINHA -> 3; Geometria.Tipo.PONTO -> 1; else -> 5 }

    val totalShp = 100 + conteudos.sumOf { 8 + it.size }
    val totalShx = 100 + 8 * conteudos.size
    val shp = ByteBuffer.allocate(totalShp)
    val shx = ByteBuffer.allocate(totalShx)
    fun cabecalho(tamanho: Int): ByteArray {
      val h = ByteBuffer.allocate(100)
      h.order(ByteOrder.BIG_ENDIAN).putInt(9994) // código de arquivo
      repeat(5) { h.putInt(0) }
      h.putInt(tamanho / 2) // tamanho do arquivo em palavras de 16 bits
      h.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(codigoTipo)
      h.putDouble(env.minX).putDouble(env.minY).putDouble(env.maxX).putDouble(env.maxY)
      repeat(4) { h.putDouble(0.0) } // Z e M mínimos/máximos (não usados)
      return h.array()
    }
    shp.put(cabecalho(totalShp))
    shx.put(cabecalho(totalShx))
    var deslocamento = 100
    conteudos.forEachIndexed { i, c ->
      shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(c.size / 2) // número do registro, tamanho em palavras
      shp.put(c)
      shx.order(ByteOrder.BIG_ENDIAN).putInt(deslocamento / 2).putInt(c.size / 2)
      deslocamento += c.size + 8
    }
    return shp.array() to shx.array()
  }

  /**
   * .dbf dBase III com todos os campos do tipo texto (C): valores em UTF-8, cortados na largura
   * do campo sem partir caracteres, na ordem em que as chaves aparecem nos registros.
   */
  internal fun dbfTexto(registros: List<Map<String, String>>, hoje: Calendar = Calendar.getInstance()): ByteArray {
    val chaves = registros.flatMap { it.keys }.distinct()
    // Nome de campo: sem acentos, A-Z, dígitos e _, no máximo 10; em branco vira "CAMPO" e
    // nomes repetidos ganham sufixo numérico.
    val nomesCampo = mutableListOf<String>()
    val mapaChave = mutableMapOf<String, String>()
    for (k in chaves) {
      val limpo =
        Normalizer.normalize(k, Normalizer.Form.NFD)
          .replace(Regex("\\p{Mn}+"), "")
          .uppercase()
          .replace(Regex("[^A-Z0-9_]"), "_")
          .take(10)
          .ifBlank { "CAMPO" }
      var cand = limpo
      var colisao = 1
      while (cand in nomesCampo) cand = limpo.take(10 - colisao.toString().length) + colisao++
      nomesCampo += cand
      mapaChave[k] = cand
    }

    // Largura por campo = maior valor em bytes UTF-8, entre 1 e 100.
    val largura =
      chaves.associateWith { k ->
        (registros.maxOfOrNull { (it[k] ?: "").toByteArray(Charsets.UTF_8).size } ?: 1).coerceIn(1, 100)
      }
    val cab = 32 + 32 * chaves.size + 1 // cabeçalho + descritores + terminador
    val reg = 1 + largura.values.sum() // marca de registro + campos
    val saida = ByteArrayOutputStream()
    val header =
      ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(0x03) // dBase III
        put((hoje.get(Calendar.YEAR) - 1900).toByte())
        put((hoje.get(Calendar.MONTH) + 1).toByte())
        put(hoje.get(Calendar.DAY_OF_MONTH).toByte())
        putInt(registros.size)
        putShort(cab.toShort())
        putShort(reg.toShort())
      }
    saida.write(header.array())
    for (k in chaves) {
      val d = ByteBuffer.allocate(32)
      val nome = mapaChave[k]!!.toByteArray(Charsets.US_ASCII)
      d.put(nome).put(ByteArray(11 - nome.size))
      d.put('C'.code.toByte()) // todo campo é texto
      d.put(ByteArray(4)) // deslocamento (ignorado)
      d.put(largura[k]!!.toByte())
      d.put(0) // decimais
      saida.write(d.array())
    }
    saida.write(0x0D) // terminador do cabeçalho
    for (r in registros) {
      saida.write(0x20) // não excluído
      for (k in chaves) {
        val tam = largura[k]!!
        val bytes = cortarUtf8(r[k] ?: "", tam)
        saida.write(bytes)
        repeat(tam - bytes.size) { saida.write(0x20) }
      }
    }
    saida.write(0x1A) // fim de arquivo
    return saida.toByteArray()
  }
}
