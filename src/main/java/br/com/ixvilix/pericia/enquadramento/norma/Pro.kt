/*
 * Normalizes text for comparison by lowercasing it, stripping accents and collapsing whitespace.
 */
package br.com.ixvilix.pericia.enquadramento.norma

fun semAcento(s: String): String =
    java.text.Normalizer.normalize(s.trim().lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace(Regex("\\s+"), " ")
