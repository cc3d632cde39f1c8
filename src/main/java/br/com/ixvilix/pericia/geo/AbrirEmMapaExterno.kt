package br.com.ixvilix.pericia.geo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder

/**
 * Abrir um ponto (lat/lon) num mapa externo instalado no celular, para a equipe
 * de campo ir até lá. É [android.content.Intent.ACTION_VIEW] com a URI `geo:`,
 * apresentada num seletor de apps.
 *
 * Usamos `geo:lat,lon?q=lat,lon(rótulo)`, que mostra o pino nomeado com o rótulo
 * informado. Sem app que resolva a URI, cai no fallback web.
 */
object AbrirEmMapaExterno {

    /**
     * Navegar até (lat, lon) num app de mapas instalado.
     * @param rotulo nome legível mostrado no pino.
     */
    fun navegar(context: Context, lat: Double, lon: Double, rotulo: String) {
        // Encoded so '(', ')', '&' or '?' in the label can't break the query; spaces become '+'.
        val nome = URLEncoder.encode(rotulo, "UTF-8")
        // Double templates always use '.' as decimal separator, whatever the device locale.
        val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon($nome)")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val chooser = Intent.createChooser(intent, "Abrir no app de navegação")
        // startActivity fora de Activity exige FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Checks the inner intent, not the chooser, because a chooser always resolves; with no
            // map app, the throw below sends control to the web fallback.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(chooser)
            } else {
                throw ActivityNotFoundException()
            }
        } catch (e: Exception) {
            // Sem app de mapas: abre no navegador (busca web por coordenada).
            val web = "https://www.google.com/maps/search/?api=1&query=$lat,$lon"
            // If no browser opens either, the failure is silently dropped.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) }
        }
    }

    /**
     * Atalho direto para o Waze. Falhas ao abrir são ignoradas.
     */
    fun waze(context: Context, lat: Double, lon: Double) {
        val uri = Uri.parse("https://waze.com/ul?ll=$lat,$lon&navigate=yes")
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) }
    }
}
