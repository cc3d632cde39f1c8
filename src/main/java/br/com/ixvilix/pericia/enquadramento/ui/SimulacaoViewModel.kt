/*
 * Holds the whole DN 217 simulation state as StateFlows, each backed by a private MutableStateFlow
 * that only this class writes. The base loads once on an IO coroutine at creation. Choosing an
 * activity and typing the porte value feed Enquadramento.porte, and criteria and factors are
 * marked by hand or by coordinate. calcularComRetorno then combines these inputs into a Resultado,
 * which can be added to the process set or exported as a PDF. Failures are not thrown to the UI:
 * they land as text in mensagem or erroBase for the screens to show and clear.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.ixvilix.pericia.enquadramento.geo.DeteccaoLocacional
import br.com.ixvilix.pericia.enquadramento.laudo.EnquadramentoPdf
import br.com.ixvilix.pericia.enquadramento.norma.Atividade
import br.com.ixvilix.pericia.enquadramento.norma.AtividadeDoConjunto
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.Dispensa
import br.com.ixvilix.pericia.enquadramento.norma.Enquadramento
import br.com.ixvilix.pericia.enquadramento.norma.Grau
import br.com.ixvilix.pericia.enquadramento.norma.Lacuna
import br.com.ixvilix.pericia.enquadramento.norma.Regras
import br.com.ixvilix.pericia.enquadramento.norma.RegrasProcesso
import br.com.ixvilix.pericia.enquadramento.norma.carregarRegrasProcesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** A simulação do enquadramento DN 217: atividade → porte → local → resultado, e o conjunto. */
class SimulacaoViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Null until the asset is parsed; several actions refuse to run while it is null.
     */
    private val _regras = MutableStateFlow<Regras?>(null)
    val regras: StateFlow<Regras?> = _regras
    /**
     * Set only when the base fails to load; regras then stays null.
     */
    private val _erroBase = MutableStateFlow<String?>(null)
    val erroBase: StateFlow<String?> = _erroBase
    private val _regrasProcesso = MutableStateFlow<RegrasProcesso?>(null)
    val regrasProcesso: StateFlow<RegrasProcesso?> = _regrasProcesso

    /**
     * Compared by identity in escolherAtividade so that late checklist results can be dropped.
     */
    private val _atividade = MutableStateFlow<Atividade?>(null)
    val atividade: StateFlow<Atividade?> = _atividade
    /**
     * Raw text as typed; parsing happens in Enquadramento.porte.
     */
    private val _valor = MutableStateFlow("")
    val valor: StateFlow<String> = _valor
    private val _alternativa = MutableStateFlow(false)
    val alternativa: StateFlow<Boolean> = _alternativa
    /**
     * Either computed from valor or set by hand. After recalcularPorte, porte, dispensa and lacuna
     * come from the same Porte result, and at most one of them is non-null.
     */
    private val _porte = MutableStateFlow<Grau?>(null)
    val porte: StateFlow<Grau?> = _porte
    /**
     * Used only for activities whose tipo is "manual"; the others take their potential from the
     * base.
     */
    private val _potencialManual = MutableStateFlow<Grau?>(null)
    val potencialManual: StateFlow<Grau?> = _potencialManual
    private val _dispensa = MutableStateFlow<Dispensa?>(null)
    val dispensa: StateFlow<Dispensa?> = _dispensa
    private val _lacuna = MutableStateFlow<Lacuna?>(null)
    val lacuna: StateFlow<Lacuna?> = _lacuna

    /**
     * Ids of the marked locational criteria, matching the ids in Regras.criterios.
     */
    private val _marcados = MutableStateFlow<Set<String>>(emptySet())
    val marcados: StateFlow<Set<String>> = _marcados
    /**
     * Ids of the marked restriction factors, matching Regras.fatores.
     */
    private val _fatores = MutableStateFlow<Set<String>>(emptySet())
    val fatores: StateFlow<Set<String>> = _fatores
    private val _comEia = MutableStateFlow(false)
    val comEia: StateFlow<Boolean> = _comEia
    private val _deteccao = MutableStateFlow<DeteccaoLocacional.Incidencia?>(null)
    val deteccao: StateFlow<DeteccaoLocacional.Incidencia?> = _deteccao
    /**
     * Read once at construction and set to true after a successful install.
     */
    private val _pacoteInstalado = MutableStateFlow(DeteccaoLocacional.pacoteInstalado(app))
    val pacoteInstalado: StateFlow<Boolean> = _pacoteInstalado

    /**
     * Cleared by limparPorte. Later edits to the value, marks or factors leave it as computed
     * until the next calcularComRetorno.
     */
    private val _resultado = MutableStateFlow<Enquadramento.Resultado?>(null)
    val resultado: StateFlow<Enquadramento.Resultado?> = _resultado
    /**
     * Activities already added to the process, at most one per code.
     */
    private val _conjunto = MutableStateFlow<List<AtividadeDoConjunto>>(emptyList())
    val conjunto: StateFlow<List<AtividadeDoConjunto>> = _conjunto
    /**
     * Codes listed with the chosen activity in its checklist; empty while loading or when there
     * are none.
     */
    private val _vemJunto = MutableStateFlow<List<String>>(emptyList())
    val vemJunto: StateFlow<List<String>> = _vemJunto

    /**
     * A single pending message; a new one replaces one not yet shown.
     */
    private val _mensagem = MutableStateFlow<String?>(null)
    val mensagem: StateFlow<String?> = _mensagem

    init {
        // Regras loads off the main thread, and a failure is caught and turned into the erroBase
        // text. regrasProcesso loads afterwards in the same coroutine, whether or not the base
        // loaded.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { Regras.carregar(app) }
                .onSuccess { _regras.value = it }
                .onFailure { _erroBase.value = "Base da DN 217 ilegível: ${it.message}" }
            _regrasProcesso.value = carregarRegrasProcesso(app)
        }
    }

    /** Recomeça do zero, antes da etapa da atividade. */
    fun iniciar() = novaSimulacao()

    /**
     * Resets the activity, porte, location and process set. The loaded bases, the package flag and
     * any pending message are kept.
     */
    fun novaSimulacao() {
        _atividade.value = null
        limparPorte()
        _marcados.value = emptySet(); _fatores.value = emptySet(); _comEia.value = false
        _deteccao.value = null; _conjunto.value = emptyList(); _vemJunto.value = emptyList()
    }

    /**
     * Also clears resultado, since every result depends on these inputs.
     */
    private fun limparPorte() {
        _valor.value = ""; _alternativa.value = false; _porte.value = null; _potencialManual.value = null
        _dispensa.value = null; _lacuna.value = null; _resultado.value = null
    }

    /**
     * Resets everything tied to the previous activity before the checklist lookup starts.
     */
    fun escolherAtividade(a: Atividade) {
        _atividade.value = a
        limparPorte()
        _vemJunto.value = emptyList()
        // The checklist loads on IO; a failure or a missing checklist yields an empty list.
        viewModelScope.launch {
            val lista = withContext(Dispatchers.IO) {
                runCatching { ChecklistAtividade.carregar(getApplication(), a.codigo)?.vemJunto }
                    .getOrNull().orEmpty()
            }
            // Identity check: if the user picked another activity before this load finished, the
            // late list is dropped. Example: choose A, then B; A's list arriving after B is
            // selected is discarded.
            if (_atividade.value === a) _vemJunto.value = lista
        }
    }

    /**
     * Sets porte directly without touching dispensa or lacuna; a later definirValor or
     * definirAlternativa recomputes and overwrites it.
     */
    fun definirPorteManual(g: Grau) { _porte.value = g }
    fun definirPotencialManual(g: Grau) { _potencialManual.value = g }

    /**
     * Every keystroke recomputes porte. With limits [10, 100, 1000], "10" gives a dispensa, "50"
     * P, "500" M and "1500" G; text that Numeros.ler cannot read clears all three.
     */
    fun definirValor(v: String) { _valor.value = v; recalcularPorte() }
    /**
     * Switching the alternative may change the limits here and, in calcularComRetorno, the
     * potential.
     */
    fun definirAlternativa(b: Boolean) { _alternativa.value = b; recalcularPorte() }

    /**
     * Does nothing before an activity is chosen.
     */
    private fun recalcularPorte() {
        val a = _atividade.value ?: return
        val p = Enquadramento.porte(a, _valor.value, _alternativa.value)
        _porte.value = p.grau; _dispensa.value = p.dispensa; _lacuna.value = p.lacuna
    }

    fun definirEia(b: Boolean) { _comEia.value = b }
    /**
     * Toggle: removes the id if present, adds it otherwise.
     */
    fun alternarCriterio(id: String) { _marcados.value = _marcados.value.let { if (id in it) it - id else it + id } }
    fun alternarFator(id: String) { _fatores.value = _fatores.value.let { if (id in it) it - id else it + id } }

    /** Confere as camadas no ponto e marca os critérios e fatores que incidem. */
    fun detectarPorCoordenada(lat: Double, lon: Double) {
        // Needs the loaded criteria and factors; otherwise it only leaves a message.
        val r = _regras.value ?: return avisar("A base ainda está carregando.")
        viewModelScope.launch {
            runCatching {
                // The layer lookup runs on IO, and any failure becomes a message.
                withContext(Dispatchers.IO) { DeteccaoLocacional.detectar(getApplication(), lat, lon, r.criterios, r.fatores) }
            }.onSuccess { inc ->
                _deteccao.value = inc
                // Detected ids are added to the existing marks. Marks made by hand, or not found
                // at this point, are never removed here.
                _marcados.value = _marcados.value + inc.criterios
                _fatores.value = _fatores.value + inc.fatores
                avisar("Camadas conferidas: ${inc.criterios.size} critério(s) e ${inc.fatores.size} fator(es) no ponto.")
            }.onFailure { avisar("Falha ao conferir as camadas: ${it.message}") }
        }
    }

    /** Instala o pacote de camadas escolhido pelo usuário. */
    fun instalarPacote(uri: Uri) {
        // On success the previous detection is cleared, since it came from the layers in place
        // before this install.
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { DeteccaoLocacional.instalar(getApplication(), uri) } }
                .onSuccess { _pacoteInstalado.value = true; _deteccao.value = null; avisar("Pacote de camadas $it instalado.") }
                .onFailure { avisar("Pacote não instalado: ${it.message}") }
        }
    }

    /**
     * Sets the message for the screens; limparMensagem clears it once shown.
     */
    fun avisar(msg: String) { _mensagem.value = msg }
    fun limparMensagem() { _mensagem.value = null }

    /** Calcula o resultado; false, com a mensagem do que falta, quando não dá. */
    fun calcularComRetorno(): Boolean {
        // Checks run in order and stop at the first missing input, each leaving its reason in
        // mensagem: base, activity, porte, potential, and finally a Tabela 2 or 3 combination the
        // base lacks.
        val r = _regras.value ?: return falta("A base ainda está carregando.")
        val a = _atividade.value ?: return falta("Escolha a atividade.")
        // A value at or below the minimum gives a dispensa instead of a porte, so the message
        // points to that decision rather than asking for a porte.
        val porte = _porte.value ?: return falta(
            if (_dispensa.value != null) "A atividade não é passível de licenciamento: veja a decisão na etapa do porte."
            else "Informe o porte na etapa anterior.",
        )
        // Activities with tipo "manual" need the hand-picked potential; the rest use the geral
        // grade of the regular or alternative potential.
        val pp = if (a.tipo == "manual") _potencialManual.value ?: return falta("Escolha o potencial poluidor.")
            else Enquadramento.potencial(a, _alternativa.value).geral
        // Marked ids become base objects by filtering the base lists, so they keep the base's
        // order and unknown ids drop out.
        val res = Enquadramento.enquadrar(
            r, a, porte, pp,
            r.criterios.filter { it.id in _marcados.value }, r.fatores.filter { it.id in _fatores.value }, _comEia.value,
        ) ?: return falta("A base não cobre porte $porte com potencial $pp.")
        // Only a successful calculation replaces the result; a failed one leaves the previous
        // result as it was.
        _resultado.value = res
        return true
    }

    /**
     * Returns false so each check can end with return falta(...).
     */
    private fun falta(msg: String): Boolean { avisar(msg); return false }

    /** Guarda o resultado atual no conjunto do processo. */
    fun somarAoConjunto() {
        // Does nothing without a calculated result.
        val res = _resultado.value ?: return
        val item = AtividadeDoConjunto(res.atividade.codigo, res.atividade.descricao, res.classe, res.fatorLocacional, res.modalidade)
        // An entry with the same code is replaced and moved to the end. Example: set [X, Y] plus a
        // new result for X gives [Y, X].
        _conjunto.value = _conjunto.value.filter { it.codigo != item.codigo } + item
    }

    fun tirarDoConjunto(codigo: String) { _conjunto.value = _conjunto.value.filter { it.codigo != codigo } }

    /** O conjunto com a atividade do resultado atual. */
    fun todasDoConjunto(): List<AtividadeDoConjunto> {
        // Used for export: returns the set as it would be after somarAoConjunto, without changing
        // it.
        val res = _resultado.value ?: return _conjunto.value
        return _conjunto.value.filter { it.codigo != res.atividade.codigo } +
            AtividadeDoConjunto(res.atividade.codigo, res.atividade.descricao, res.classe, res.fatorLocacional, res.modalidade)
    }

    /**
     * mkdirs runs on each call and leaves an existing folder as it is.
     */
    private fun pasta(ctx: Context) = File(ctx.filesDir, "enquadramento").apply { mkdirs() }

    fun exportarPdf(contexto: Context) {
        // Result, set and base are read before the coroutine starts. The file name carries the
        // activity code and the current time in milliseconds, so exports made at different moments
        // get distinct names.
        val res = _resultado.value ?: return avisar("Calcule o enquadramento antes de exportar.")
        val todas = todasDoConjunto()
        val r = _regras.value
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    EnquadramentoPdf.gerar(res, todas, r, _valor.value, File(pasta(contexto), "enquadramento-${res.atividade.codigo}-${System.currentTimeMillis()}.pdf"))
                }
            }.onSuccess { EnquadramentoPdf.compartilhar(contexto, it) }
                .onFailure { avisar("PDF não gerado: ${it.message}") }
        }
    }

    /**
     * Without an activity it returns silently; without a dispensa it leaves a message.
     */
    fun exportarDispensaPdf(contexto: Context) {
        val a = _atividade.value ?: return
        val d = _dispensa.value ?: return avisar("Não há dispensa a exportar.")
        // The value is captured before the coroutine, so the PDF shows the value at the moment of
        // the call even if typing continues.
        val valor = _valor.value
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    EnquadramentoPdf.gerarDispensa(a, valor, d, File(pasta(contexto), "dispensa-${a.codigo}-${System.currentTimeMillis()}.pdf"))
                }
            }.onSuccess { EnquadramentoPdf.compartilhar(contexto, it) }
                .onFailure { avisar("PDF não gerado: ${it.message}") }
        }
    }
}
