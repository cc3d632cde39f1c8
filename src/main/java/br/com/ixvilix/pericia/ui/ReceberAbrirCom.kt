package br.com.ixvilix.pericia.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.viewModelScope
import br.com.ixvilix.pericia.abrir.AbrirCom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * "Abrir com" e "Compartilhar": lê o que chegou ([AbrirCom.ler], fora da thread principal, com a
 * posição do GNSS como referência), leva cada parte ao seu destino (o primeiro PDF a Ler documento,
 * a coordenada ao alvo de Ir para coordenada), mostra o resumo e pede a ferramenta indicada.
 */
internal fun CapturaViewModel.receberAbrirCom(intent: Intent) {
    val app = getApplication<Application>()
    val p = estadoCampo.posicao.value
    viewModelScope.launch(Dispatchers.IO) {
        val r = AbrirCom.ler(app, intent, if (p.temPosicao) p.lat!! to p.lon!! else null)
        r.pdfs.firstOrNull()?.let { importarDocumento(it.uri, it.nome) }
        r.coordenada?.let { (lat, lon) -> definirAlvoCoordenada(lat, lon, "Coordenada recebida") }
        avisar(r.resumo())
        r.ferramenta?.let { pedirFerramenta(it) }
    }
}
