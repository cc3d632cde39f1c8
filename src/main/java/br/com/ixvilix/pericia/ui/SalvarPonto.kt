/*
 * Stores the current location as a saved point on the IO dispatcher. A blank name is replaced by a
 * time-stamped label. After the write, the point list is reloaded and a confirmation message is
 * posted.
 */
package br.com.ixvilix.pericia.ui

import androidx.lifecycle.viewModelScope

import br.com.ixvilix.pericia.dados.PontoSalvo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Salva a locação atual como ponto de trabalho (rótulo automático se vier em branco). */
fun CapturaViewModel.salvarPonto(
    nome: String,
    descricao: String?,
    lat: Double,
    lon: Double,
    precisaoM: Float?,
) {
    viewModelScope.launch(Dispatchers.IO) {
        // A blank or whitespace-only name becomes "Ponto " followed by day/month and hour:minute
        // in pt-BR format; a blank description is stored as null.
        val rotulo = nome.ifBlank {
            "Ponto " + SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).format(Date())
        }

        banco.salvarPonto(
            PontoSalvo(
                nome = rotulo,
                conteudo = descricao?.takeIf { it.isNotBlank() },
                lat = lat,
                lon = lon,
                precisaoM = precisaoM,
                timestamp = System.currentTimeMillis(),
            )
        )
        // The reload runs after the save in the same coroutine, so the refreshed list already
        // contains the new point.
        recarregarPontos()
        _mensagem.value = "Ponto salvo: $rotulo"
    }
}
