/*
 * Turns a typed or pasted coordinate into latitude and longitude by trying three whole-string
 * regex parsers in turn: UTM, then degrees-minutes-seconds, then decimal degrees. A parser that
 * fails to match, or reads a value outside its range, returns null so the next one is tried. The
 * result carries a label of the format read and, when the reading had to assume something, a
 * warning for the user. Every number accepts a comma or a point as decimal separator through the
 * shared numero helper.
 */
package br.com.ixvilix.pericia.geo

/**
 * Lê uma coordenada digitada ou colada: graus decimais ("-19.9167, -43.9345", também com
 * vírgula decimal), graus-minutos-segundos ("19°55'00\"S 43°56'04\"W",
 * "19° 14′ 33,3″ S, 44° 20′ 29,0″ O") e UTM com fuso e hemisfério ("23S 611520E 7797383N",
 * "23S 706978 8203677"). Devolve null quando o texto não é nenhum deles.
 */
object Coordenadas {

    data class Leitura(val lat: Double, val lon: Double, val formato: String, val aviso: String?)

    fun interpretar(texto: String): Leitura? {
        val t = texto.trim()
        if (t.isEmpty()) return null
        /**
         * The first non-null reading wins; if all three return null, so does this.
         */
        return utm(t) ?: gms(t) ?: decimal(t)
    }

    // ---- UTM ----

    private val reUtm = Regex(
        "^(?:UTM\\s*)?(\\d{1,2})\\s*([NSns])\\s*[,;/]?\\s*" +
            "(\\d{6}(?:[.,]\\d+)?)\\s*(?:m\\s*)?[Ee]?\\s*[,;/\\s]\\s*" +
            "(\\d{1,7}(?:[.,]\\d+)?)\\s*(?:m\\s*)?[Nn]?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Zone outside 1..60, easting outside 100000..900000 or northing outside 0..10000000 rejects
     * the text as UTM. Example: "23S 611520E 7797383N" gives zone 23, south true, easting 611520,
     * northing 7797383.
     */
    private fun utm(t: String): Leitura? {
        val m = reUtm.find(t) ?: return null
        val zona = m.groupValues[1].toInt().takeIf { it in 1..60 } ?: return null
        val sul = m.groupValues[2].equals("S", ignoreCase = true)
        val e = numero(m.groupValues[3])?.takeIf { it in 100_000.0..900_000.0 } ?: return null
        val n = numero(m.groupValues[4])?.takeIf { it in 0.0..10_000_000.0 } ?: return null
        val (lat, lon) = Utm.inverter(e, n, zona, sul)
        // The reading is kept even when the projected longitude falls in another zone; only a
        // warning is attached.
        val aviso = if (Utm.zonaDe(lon) != zona) {
            "O ponto cai fora do fuso $zona (fica no ${Utm.zonaDe(lon)}): confira o fuso."
        } else null
        return Leitura(lat, lon, "UTM $zona${if (sul) "S" else "N"}", aviso)
    }

    // ---- graus, minutos e segundos ----

    private const val PARTE_GMS =
        "(-)?\\s*(\\d{1,3})\\s*[°º]\\s*" +
            "(?:(\\d{1,2}(?:[.,]\\d+)?)\\s*['´’′]\\s*" +
            "(?:(\\d{1,2}(?:[.,]\\d+)?)\\s*(?:\"|”|″|'')?\\s*)?)?" +
            "([NSEWOLnsewol])?"

    private val reGms = Regex("^$PARTE_GMS\\s*[,;/]?\\s*$PARTE_GMS$")

    private class Angulo(val valor: Double, val letra: Char?, val negativo: Boolean)

    /**
     * Groups are sign, degrees, minutes, seconds and letter. Missing minutes or seconds count as
     * 0, and 60 or more rejects the angle. Example: "44° 20′ 29,0″ O" gives 44 + 20/60 + 29/3600 ≈
     * 44.3414, marked negative by the letter O.
     */
    private fun angulo(g: List<String>): Angulo? {
        val minutos = if (g[2].isEmpty()) 0.0 else numero(g[2]) ?: return null
        val segundos = if (g[3].isEmpty()) 0.0 else numero(g[3]) ?: return null
        if (minutos >= 60 || segundos >= 60) return null
        val letra = g[4].uppercase().firstOrNull()
        return Angulo(g[1].toInt() + minutos / 60 + segundos / 3600, letra, g[0] == "-" || letra.em("SWO"))
    }

    /**
     * A null letter never matches.
     */
    private fun Char?.em(letras: String) = this != null && this in letras

    private fun gms(t: String): Leitura? {
        val m = reGms.find(t) ?: return null
        // Groups 1..5 belong to the first angle and 6..10 to the second.
        val a = angulo(m.groupValues.subList(1, 6)) ?: return null
        val b = angulo(m.groupValues.subList(6, 11)) ?: return null
        // Letters N/S then E/W/O/L, or no letters at all, keep the typed order; E/W/O/L then N/S
        // swaps the two angles. Two north-south or two east-west letters reject the text.
        val (la, lo) = when {
            a.letra == null && b.letra == null -> a to b
            (a.letra == null || a.letra.em("NS")) && (b.letra == null || b.letra.em("EWOL")) -> a to b
            (a.letra == null || a.letra.em("EWOL")) && (b.letra == null || b.letra.em("NS")) -> b to a
            else -> return null
        }
        val lat = if (la.negativo) -la.valor else la.valor
        val lon = if (lo.negativo) -lo.valor else lo.valor
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        // No warning when a minus sign shows that the hemisphere was given.
        val aviso = if (a.letra == null && b.letra == null && !a.negativo && !b.negativo) {
            "Sem a letra do hemisfério: lido como norte e leste. No Brasil, quase sempre é S e O (W)."
        } else null
        return Leitura(lat, lon, "GMS", aviso)
    }

    // ---- graus decimais ----

    private val reDecimal = Regex(
        "^(-?\\d{1,3}(?:[.,]\\d+)?)\\s*°?\\s*[,;/\\s]\\s*(-?\\d{1,3}(?:[.,]\\d+)?)\\s*°?$",
    )

    /**
     * Example: "-43.9345, -19.9167". Here a = -43.9 fits as a latitude, but (-43.9, -19.9) is
     * outside the Brazil box while (-19.9, -43.9) is inside, so the values are swapped and the
     * swap warning is set.
     */
    private fun decimal(t: String): Leitura? {
        val m = reDecimal.find(t) ?: return null
        val a = numero(m.groupValues[1]) ?: return null
        val b = numero(m.groupValues[2]) ?: return null
        // Na ordem lon, lat (como no GeoJSON e no KML): troca quando só a ordem invertida
        // cabe no Brasil, ou quando o primeiro número não pode ser latitude.
        val trocar = (a !in -90.0..90.0 && b in -90.0..90.0 && a in -180.0..180.0) ||
            (!noBrasil(a, b) && noBrasil(b, a))
        val (lat, lon) = if (trocar) b to a else a to b
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return Leitura(lat, lon, "graus decimais", if (trocar) "Lido na ordem longitude, latitude." else null)
    }

    /**
     * A rough latitude/longitude box around Brazil, used only to pick the order of decimal pairs.
     */
    private fun noBrasil(lat: Double, lon: Double) = lat in -35.0..7.0 && lon in -75.0..-28.0

    /**
     * "19,9167" becomes 19.9167; text that is not a number gives null.
     */
    private fun numero(s: String): Double? = s.replace(',', '.').toDoubleOrNull()
}
