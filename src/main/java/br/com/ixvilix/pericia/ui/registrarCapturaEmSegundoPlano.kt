/*
 * Records a freshly captured photo. It hashes the file, builds a Foto from the position,
 * orientation reading and view-model settings, and inserts it to get an id. That id then feeds the
 * callback, the restriction lookup, the caption and atualizarLegenda, so the insertion must come
 * first. Restrictions are queried once: before the caption when layers are enabled, so their lines
 * can be drawn, otherwise after it. A caption failure is reported through _mensagem and leaves the
 * stored photo in place.
 */
package br.com.ixvilix.pericia.ui

import android.app.Application
import br.com.ixvilix.pericia.captura.EstadoCampo
import br.com.ixvilix.pericia.captura.Integridade
import br.com.ixvilix.pericia.captura.Legenda
import br.com.ixvilix.pericia.captura.SalvarGaleria
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.Sessao
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registrarCapturaEmSegundoPlano(
    original: File,
    sessao: Sessao?,
    posValida: Boolean,
    pos: EstadoCampo.Posicao,
    leitura: EstadoCampo.Leitura,
    rotuloChecklist: String?,
    model: CapturaViewModel,
    observacaoFixa: String?,
    idadeFix: Long?,
    aoRegistrar: ((Long) -> Unit)?,
) {
    // The hash is taken from the original before any caption file exists, so it covers the
    // unmodified capture.
    val hash = Integridade.sha256(original)
    val foto = Foto(
        sessaoId = sessao?.id,
        arquivoOriginal = original.absolutePath,
        sha256 = hash,
        lat = if (posValida) pos.lat ?: 0.0 else 0.0,
        lon = if (posValida) pos.lon ?: 0.0 else 0.0,
        precisaoM = if (posValida) pos.precisaoM ?: 999f else 999f,
        altitudeM = if (posValida) pos.altitudeM else null,
        azimuteGraus = leitura.orientacao.azimuteGraus,
        inclinacaoGraus = leitura.orientacao.elevacaoGraus,
        instante = System.currentTimeMillis(),
        provedor = if (posValida) pos.provedor else null,
        simulada = posValida && pos.simulada,
        declinacaoGraus = leitura.declinacaoGraus,
        idadeFixSegundos = idadeFix,
        tipoOcorrencia = if (rotuloChecklist != null) null else model._tipoOcorrencia.value,
        observacao = when {
            // A checklist label beats the fixed note, which beats a non-blank user note. Checklist
            // captures also leave tipoOcorrencia null.
            rotuloChecklist != null -> "Checklist: $rotuloChecklist"
            observacaoFixa != null -> observacaoFixa
            model._observacao.value.isNotBlank() -> model._observacao.value
            else -> null
        },
    )
    val idFoto = model.banco.inserirFoto(foto)
    val fotoComId = foto.copy(id = idFoto)
    if (aoRegistrar != null) {
        withContext(Dispatchers.Main) { aoRegistrar(idFoto) }
    }

    // Com posição válida e camadas ativadas, as restrições são consultadas antes da legenda.
    val consultarCamadas = posValida && model._camadasNaFoto.value
    val camadas = if (consultarCamadas) model.consultarRestricoes(idFoto, fotoComId) else emptyList()

    runCatching {
        // The caption file sits beside the original; for example, IMG_1.jpg gives
        // IMG_1_legenda.jpg.
        val arquivoLegenda = File(original.parentFile, original.nameWithoutExtension + "_legenda.jpg")
        val arquivoMd = model.arquivoMarcaDagua()
        Legenda.gerar(
            original, arquivoLegenda, fotoComId, sessao?.titulo,
            marcaDagua = arquivoMd.takeIf { it.exists() },
            posicaoMarca = model._posicaoMarcaDagua.value,
            opacidadeMarca = model._opacidadeMarcaDagua.value.toFloat(),
            formatoCoordenada = model._formatoCoordenada.value,
            opacidadeFaixa = model._opacidadeFaixaLegenda.value,
            atributos = model._atributosLegenda.value,
            textoFixo = model._textoFixoLegenda.value,
            escalaTexto = model._escalaLegenda.value,
            camadas = if (consultarCamadas) Legenda.linhasCamadas(camadas) else emptyList(),
            estiloMarca = model._estiloMarcaDagua.value,
            estiloLegenda = model._estiloLegenda.value,
        )
        // This runs only if Legenda.gerar returned normally. Any exception here or in the gallery
        // save skips the rest of the block.
        model.banco.atualizarLegenda(idFoto, arquivoLegenda.absolutePath)
        SalvarGaleria.salvar(model.getApplication<Application>(), arquivoLegenda, album = "Chão Geo MG")
    }.onFailure { model._mensagem.value = "Legenda não gerada: ${it.message}" }

    // Sem a consulta anterior, as restrições são consultadas depois da legenda.
    if (posValida && !consultarCamadas) {
        model.consultarRestricoes(idFoto, fotoComId)
    }

    // Recarrega na lista correta: sessão ativa, ou as avulsas no modo avulso.
    if (sessao != null) {
        model.carregarFotos(sessao.id)
        model._sessoes.value = model.banco.sessoes()
        // _sessaoAtual is replaced by the freshly loaded copy, and it becomes null if that id is
        // no longer listed.
        model._sessaoAtual.value = model._sessoes.value.find { it.id == sessao.id }
    } else {
        model.carregarFotosAvulsas()
    }
}
