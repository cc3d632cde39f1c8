package br.com.ixvilix.pericia.abrir

import br.com.ixvilix.pericia.geo.Coordenadas

/**
 * Acha coordenada em um texto recebido por compartilhamento.
 *
 * O texto que chega é onde mora a coordenada: um link de Google Maps, a coordenada copiada
 * da tela do próprio aplicativo, um pin mandado no WhatsApp.
 */
internal object CoordenadaNoTexto {

    // Do mais específico para o mais genérico: um link traz exatamente o ponto.
    // `#map=Z/lat/lon` é o `@lat,lon,14z` do Google em outro formato: o
    // OpenStreetMap escreve o ponto depois do zoom, separado por barra.
    private val links = listOf(
        Regex("""@(-?\d{1,2}\.\d+),(-?\d{1,3}\.\d+)"""),
        Regex("""[?&](?:q|ll|query|center|destination)=(-?\d{1,2}\.\d+)(?:,|%2C)\s*(-?\d{1,3}\.\d+)"""),
        Regex("""[?&]mlat=(-?\d{1,2}\.\d+)&mlon=(-?\d{1,3}\.\d+)"""),
        Regex("""#map=\d{1,2}/(-?\d{1,2}\.\d+)/(-?\d{1,3}\.\d+)"""),
    )

    // Texto copiado da tela do aplicativo ("-19.914800, -43.921200").
    // Exige casas decimais: um par de números de um documento não é coordenada.
    private val decimal = Regex("""(-?\d{1,2}[.,]\d{3,})\s*[,;/\s]\s*(-?\d{1,3}[.,]\d{3,})""")

    /** Texto como o aplicativo mostra: 19° 14′ 33,3″ S, 44° 20′ 29,0″ O. */
    private val gms = Regex(
        "\\d{1,2}\\s*[°º]\\s*\\d{1,2}\\s*['´’′]\\s*\\d{1,2}(?:[.,]\\d+)?" +
            "\\s*(?:\"|”|″|'')?\\s*[NSns]\\s*[,;/\\s]*\\s*" +
            "\\d{1,3}\\s*[°º]\\s*\\d{1,2}\\s*['´’′]\\s*\\d{1,2}(?:[.,]\\d+)?" +
            "\\s*(?:\"|”|″|'')?\\s*[EWOewo]",
    )

    /** "23k 706978 8203677", do que se copia do celular. Mandada como está. */
    private val utm = Regex(
        "\\b\\d{1,2}\\s*[C-HJ-NP-Xc-hj-np-x]\\s+" +
            "\\d{6}(?:[.,]\\d+)?\\s*[,;/\\s]\\s*\\d{7}(?:[.,]\\d+)?",
    )

    // Faixa de latitude da UTM no início do texto: "23k 706978 8203677".
    private val faixa = Regex(
        "^\\s*(\\d{1,2})\\s*([C-HJ-MP-RT-Xc-hj-mp-rt-x])(?=[\\s,;])",
    )

    /** O par achado no texto, em graus, com a mesma régua do digitado. */
    fun achar(texto: String): Pair<Double, Double>? {
        // Only the first match of each link pattern is tried. If its point falls outside the box,
        // the next pattern is tried.
        for (re in links) {
            val m = re.find(texto) ?: continue
            ponto(m.groupValues[1], m.groupValues[2])?.let { return it }
        }
        // `findAll` lets a later match be used when an earlier one falls outside the box.
        gms.findAll(texto).forEach { m ->
            interpretar(m.value)?.let { l ->
                brasil(l.lat, l.lon)?.let { return it }
            }
        }
        utm.findAll(texto).forEach { m ->
            interpretar(m.value)?.let { l ->
                brasil(l.lat, l.lon)?.let { return it }
            }
        }
        // Decimal pairs come last because they are the most generic pattern.
        decimal.findAll(texto).forEach { m -> ponto(m.groupValues[1], m.groupValues[2])?.let { return it } }
        return null
    }

    /**
     * A mesma interpretação do digitado, com a UTM escrita do jeito que o celular copia
     * (“23k 706978 8203677”): a letra da faixa vira o hemisfério (N ou S) que o
     * interpretador lê.
     */
    internal fun interpretar(texto: String): Coordenadas.Leitura? {
        val t = texto.trim()
        if (t.isEmpty()) return null
        // `faixa` excludes I, N, O and S, so a text already written with N or S passes unchanged.
        val m = faixa.find(t)
        val normal = if (m != null) {
            // Letters N through X become N, and C through M become S. So "23k 706978 8203677"
            // becomes "23S 706978 8203677".
            val hem = if (m.groupValues[2].uppercase()[0] >= 'N') "N" else "S"
            "${m.groupValues[1]}$hem${t.substring(m.range.last + 1)}"
        } else t
        return Coordenadas.interpretar(normal)
    }

    /**
     * O relato do que o texto trouxe em vez do ponto: o link curto do Google Maps
     * (maps.app.goo.gl) não traz a lat/lon escrita, e o relato diz o próximo passo.
     */
    fun semCoordenada(texto: String): String =
        if (Regex("(?i)(maps\\.app\\.goo\\.gl|goo\\.gl/maps)").containsMatchIn(texto)) {
            "O link curto do Google Maps não traz a coordenada escrita. No Google Maps, " +
                "toque e segure o ponto, copie a coordenada que aparece (ex.: " +
                "-19.91234, -43.94567) e compartilhe ou cole esse texto."
        } else {
            "Não achei coordenada no texto recebido."
        }

    private fun ponto(a: String, b: String): Pair<Double, Double>? {
        // A comma is read as the decimal point, so "-19,9148" gives -19.9148.
        val lat = a.replace(',', '.').toDoubleOrNull() ?: return null
        val lon = b.replace(',', '.').toDoubleOrNull() ?: return null
        // Aceita também a ordem lon,lat.
        return brasil(lat, lon) ?: brasil(lon, lat)
    }

    private fun brasil(lat: Double, lon: Double): Pair<Double, Double>? =
        if (lat in -35.0..7.0 && lon in -75.0..-28.0) lat to lon else null
}
