package br.com.ixvilix.pericia.captura

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Trilha de posição do vídeo — legenda SRT + arquivo de prova, leves, para gerar no celular.
 *
 * A LEGENDA SRT faz a posição seguir o vídeo no player; o ARQUIVO DE PROVA traz o hash do vídeo,
 * o hash da trilha e o datum SIRGAS 2000 / WGS 84.
 */
object TrilhaVideo {

    /** Uma amostra de posição, no tempo do vídeo (ms desde o início da gravação). */
    data class Amostra(
        val tMs: Long,
        val lat: Double?,
        val lon: Double?,
        val precisaoM: Float?,
        val azimuteGraus: Float?,
    )

    /** Tempo no formato SRT `hh:mm:ss,mmm`. */
    fun tempoSrt(ms: Long): String {
        /**
         * Negative times are clamped to zero, and hours never wrap: 3_723_004 ms becomes
         * "01:02:03,004".
         */
        val t = ms.coerceAtLeast(0L)
        return String.format(
            Locale.US, "%02d:%02d:%02d,%03d",
            t / 3_600_000, (t / 60_000) % 60, (t / 1_000) % 60, t % 1_000,
        )
    }

    fun textoAmostra(a: Amostra): String {
        val posicao =
            if (a.lat != null && a.lon != null) {
                // Locale.US forces a dot as the decimal separator, so the comma between latitude
                // and longitude stays unambiguous.
                String.format(Locale.US, "%.6f, %.6f", a.lat, a.lon) +
                    (a.precisaoM?.let { String.format(Locale.US, " ±%.0f m", it) } ?: "")
            } else {
                "sem posição GNSS"
            }
        val rumo = a.azimuteGraus?.let { String.format(Locale.US, " · az %.0f° mag.", it) } ?: ""
        return posicao + rumo
    }

    /**
     * Gera a legenda SRT cobrindo [0, duracaoMs): cada legenda dura até a próxima amostra.
     * Amostras fora do intervalo ou redundantes (mesmo tempo) são omitidas.
     */
    fun srt(amostras: List<Amostra>, duracaoMs: Long): String {
        val sb = StringBuilder()
        // With duracaoMs of zero or less, the range becomes 0 until 1, so only samples at 0 pass,
        // and the zero-length check below then drops them.
        val validas = amostras
            .filter { it.tMs in 0 until duracaoMs.coerceAtLeast(1L) }
            .sortedBy { it.tMs }
        // When several samples share a time, the next one's time equals this one's, so only the
        // last of them is written.
        var n = 0
        validas.forEachIndexed { i, a ->
            val fim = validas.getOrNull(i + 1)?.tMs ?: duracaoMs
            // Skip cues that would end at or before they start.
            if (fim <= a.tMs) return@forEachIndexed
            // Cue numbers count only the cues written, with no gaps.
            sb.appendLine(++n)
            sb.appendLine("${tempoSrt(a.tMs)} --> ${tempoSrt(fim)}")
            sb.appendLine(textoAmostra(a))
            sb.appendLine()
        }
        return sb.toString()
    }

    /**
     * A new formatter per call. It uses the device's default zone, and XXX shows the offset, e.g.
     * "-03:00".
     */
    private fun data(t: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm:ss (XXX)", Locale("pt", "BR"))
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date(t))

    /**
     * Arquivo de prova (texto) — vincula vídeo ↔ trilha por hash SHA-256, lista o intervalo,
     * pontos-limite da rota, o datum (SIRGAS 2000/WGS 84) e dá o comando para conferência sem o app.
     * [declinacaoGraus] só entra quando informada.
     */
    fun prova(
        nomeVideo: String,
        hashVideo: String,
        nomeTrilha: String,
        hashTrilha: String,
        inicio: Long,
        duracaoMs: Long,
        amostras: List<Amostra>,
        declinacaoGraus: Float?,
    ): String = buildString {
        val comGnss = amostras.filter { it.lat != null }
        appendLine("PROVA DE INTEGRIDADE DE VÍDEO — Chão Geo MG")
        appendLine()
        appendLine("Vídeo: $nomeVideo")
        appendLine("SHA-256: $hashVideo")
        appendLine("Trilha de posição (legenda SRT): $nomeTrilha")
        appendLine("SHA-256: $hashTrilha")
        appendLine()
        appendLine("Início da gravação: ${data(inicio)}")
        // Shows the duration with a dot, e.g. "00:01:05.250", instead of the SRT comma.
        appendLine("Duração: ${tempoSrt(duracaoMs).replace(',', '.')}")
        appendLine("Amostras de posição: ${amostras.size} (${comGnss.size} com GNSS)")
        comGnss.firstOrNull()?.let { appendLine("Primeira posição: ${textoAmostra(it)}") }
        comGnss.lastOrNull()?.let { appendLine("Última posição: ${textoAmostra(it)}") }
        if (declinacaoGraus != null) {
            appendLine(
                String.format(Locale.US,
                    "Declinação magnética no local: %.1f° (azimute verdadeiro = magnético + declinação)",
                    declinacaoGraus),
            )
        }
        appendLine("Datum: SIRGAS 2000 / WGS 84 (coordenadas geográficas, graus decimais)")
        appendLine()
        appendLine("Como conferir (não precisa do aplicativo):")
        appendLine("  Linux/macOS:  sha256sum $nomeVideo $nomeTrilha")
        appendLine("  Windows:      certutil -hashfile $nomeVideo SHA256")
        appendLine()
        appendLine("O hash foi calculado quando o arquivo de vídeo foi fechado, logo depois de parar a")
        appendLine("gravação: prova que o arquivo não mudou DESDE ENTÃO. Aplicativos de mensagem")
        appendLine("recomprimem vídeo; um arquivo que passou por eles não confere mais com o hash.")
    }
}
