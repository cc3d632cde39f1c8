package br.com.ixvilix.pericia.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.viewModelScope
import br.com.ixvilix.pericia.abrir.AbrirCom
import br.com.ixvilix.pericia.dados.CamadaUsuario
import br.com.ixvilix.pericia.geo.GeoJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * "Abrir com" e "Compartilhar": lê o que chegou ([AbrirCom.ler], fora da thread principal, com a
 * posição do GNSS como referência), leva cada parte ao seu destino (as camadas ao mapa geral, o
 * primeiro PDF a Ler documento, a coordenada ao alvo de Ir para coordenada), mostra o resumo e pede
 * a ferramenta indicada.
 */
internal fun CapturaViewModel.receberAbrirCom(intent: Intent) {
    val app = getApplication<Application>()
    val p = estadoCampo.posicao.value
    viewModelScope.launch(Dispatchers.IO) {
        val r = AbrirCom.ler(app, intent, if (p.temPosicao) p.lat!! to p.lon!! else null)
        // Gravadas aqui mesmo, antes do resumo, para a mensagem que fica ser a do resumo.
        r.camadas.forEachIndexed { i, c ->
            val (cr, cg, cb) = PALETA_CAMADAS[(camadasUsuario.value.size + i) % PALETA_CAMADAS.size]
            banco.inserirCamadaUsuario(CamadaUsuario(
                nome = c.nome, corR = cr, corG = cg, corB = cb, geometriaGeoJson = GeoJson.paraFeatureCollection(c.feicoes),
                descricao = c.formato, criadoEm = System.currentTimeMillis(),
            ))
        }
        if (r.camadas.isNotEmpty()) recarregarCamadasUsuario()
        r.pdfs.firstOrNull()?.let { importarDocumento(it.uri, it.nome) }
        r.coordenada?.let { (lat, lon) -> definirAlvoCoordenada(lat, lon, "Coordenada recebida") }
        avisar(r.resumo())
        r.ferramenta?.let { pedirFerramenta(it) }
    }
}
