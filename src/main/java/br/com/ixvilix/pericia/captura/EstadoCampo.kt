package br.com.ixvilix.pericia.captura

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Estado do campo ao vivo: a posição do GNSS (provedores GPS e rede do `LocationManager`), a
 * orientação do aparelho (sensor de vetor de rotação, referido ao norte magnético) e a declinação
 * magnética no ponto (`GeomagneticField`). Um por view model; [iniciar] e [parar] seguem o ciclo
 * de vida da tela. Sem permissão ou sem provedor ligado, o motivo vai para [falha].
 */
class EstadoCampo(contexto: Context) {

    enum class Qualidade { BOA, RAZOAVEL, FRACA, SEM_SINAL, VENCIDA }

    /** Posição do GNSS; lat/lon null enquanto não há leitura. */
    data class Posicao(
        val lat: Double? = null,
        val lon: Double? = null,
        val precisaoM: Float? = null,
        val altitudeM: Double? = null,
        val instante: Long = 0L,
        val provedor: String? = null,
        val simulada: Boolean = false,
    ) {
        val temPosicao: Boolean get() = lat != null && lon != null

        /** Pela precisão e pela idade da leitura, no momento em que é lida. */
        val qualidade: Qualidade
            get() = when {
                !temPosicao -> Qualidade.SEM_SINAL
                System.currentTimeMillis() - instante > IDADE_VENCIDA_MS -> Qualidade.VENCIDA
                precisaoM == null || precisaoM > 30f -> Qualidade.FRACA
                precisaoM > 10f -> Qualidade.RAZOAVEL
                else -> Qualidade.BOA
            }
    }

    /** Precisão informada pela bússola; [precisaCalibrar] pede o movimento em 8. */
    enum class PrecisaoBussola(val precisaCalibrar: Boolean) {
        ALTA(false), MEDIA(false), BAIXA(true), NAO_CONFIAVEL(true), DESCONHECIDA(false)
    }

    /**
     * Ângulos em graus, azimutes magnéticos em 0–360. [azimuteGraus] e [elevacaoGraus]: para onde
     * a câmera traseira aponta (com a câmera quase vertical, o azimute passa a ser o do topo do
     * aparelho). [arfagemGraus]/[rolagemGraus]: inclinação do aparelho, já sem o viés calibrado.
     * [rumoMergulhoGraus]/[inclinacaoSuperficieGraus]: atitude do plano em que o verso do aparelho
     * se apoia.
     */
    data class Orientacao(
        val azimuteGraus: Float? = null,
        val elevacaoGraus: Float? = null,
        val arfagemGraus: Float? = null,
        val rolagemGraus: Float? = null,
        val rumoMergulhoGraus: Float? = null,
        val inclinacaoSuperficieGraus: Float? = null,
        val precisaoBussola: PrecisaoBussola = PrecisaoBussola.DESCONHECIDA,
    )

    /** O que a foto grava no disparo. */
    data class Leitura(val orientacao: Orientacao, val declinacaoGraus: Float?)

    private val ctx = contexto.applicationContext
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val _posicao = MutableStateFlow(Posicao())
    val posicao: StateFlow<Posicao> = _posicao
    private val _orientacao = MutableStateFlow(Orientacao())
    val orientacao: StateFlow<Orientacao> = _orientacao
    private val _declinacaoGraus = MutableStateFlow<Float?>(null)
    val declinacaoGraus: StateFlow<Float?> = _declinacaoGraus
    private val _falha = MutableStateFlow<String?>(null)
    val falha: StateFlow<String?> = _falha

    /** Viés do nível (graus), descontado da arfagem e da rolagem; começa pela calibração gravada. */
    var viesArfagem: Float
    var viesRolagem: Float

    init {
        val cal = Calibracao.nivel(ctx)
        viesArfagem = cal.viesArfagem.toFloat()
        viesRolagem = cal.viesRolagem.toFloat()
    }

    private var precisaoBussola = PrecisaoBussola.DESCONHECIDA

    private val ouvinteLocal = object : LocationListener {
        override fun onLocationChanged(location: Location) = receber(location)
        @Deprecated("Exigido pela interface em Android antigo")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) { _falha.value = null }
        override fun onProviderDisabled(provider: String) {
            if (PROVEDORES.none { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) })
                _falha.value = SEM_PROVEDOR
        }
    }

    private val ouvinteSensor = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = orientar(event.values)
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            precisaoBussola = when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> PrecisaoBussola.ALTA
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> PrecisaoBussola.MEDIA
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> PrecisaoBussola.BAIXA
                SensorManager.SENSOR_STATUS_UNRELIABLE -> PrecisaoBussola.NAO_CONFIAVEL
                else -> PrecisaoBussola.DESCONHECIDA
            }
            _orientacao.value = _orientacao.value.copy(precisaoBussola = precisaoBussola)
        }
    }

    /** Liga GNSS e sensor; pode ser chamado de novo (refaz os registros). */
    fun iniciar() {
        parar()
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor != null) sm?.registerListener(ouvinteSensor, sensor, SensorManager.SENSOR_DELAY_UI)
        val permitido = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitido) {
            _falha.value = "Sem permissão de localização: a foto sai sem coordenada."
            return
        }
        val ligados = PROVEDORES.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (ligados.isEmpty()) {
            _falha.value = SEM_PROVEDOR
            return
        }
        val falhou = runCatching {
            ligados.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let(::receber)
            for (p in ligados) lm.requestLocationUpdates(p, 1000L, 0f, ouvinteLocal, Looper.getMainLooper())
        }.exceptionOrNull()
        _falha.value = falhou?.let { "GNSS indisponível: ${it.message ?: it.javaClass.simpleName}" }
    }

    fun parar() {
        runCatching { lm.removeUpdates(ouvinteLocal) }
        sm?.unregisterListener(ouvinteSensor)
    }

    fun leituraAtual(): Leitura = Leitura(_orientacao.value, _declinacaoGraus.value)

    private fun receber(l: Location) {
        val atual = _posicao.value
        val instante = if (l.time > 0L) l.time else System.currentTimeMillis()
        // Uma leitura de rede não substitui uma de GPS melhor e recente.
        val pior = atual.temPosicao && atual.provedor != l.provider &&
            instante - atual.instante < 10_000L && l.hasAccuracy() && (atual.precisaoM ?: 999f) < l.accuracy
        if (pior) return
        @Suppress("DEPRECATION")
        val simulada = if (Build.VERSION.SDK_INT >= 31) l.isMock else l.isFromMockProvider
        _posicao.value = Posicao(
            lat = l.latitude,
            lon = l.longitude,
            precisaoM = if (l.hasAccuracy()) l.accuracy else null,
            altitudeM = if (l.hasAltitude()) l.altitude else null,
            instante = instante,
            provedor = l.provider,
            simulada = simulada,
        )
        _declinacaoGraus.value = GeomagneticField(
            l.latitude.toFloat(), l.longitude.toFloat(), l.altitude.toFloat(), instante,
        ).declination
        _falha.value = null
    }

    private fun orientar(vetor: FloatArray) {
        // r leva o referencial do aparelho ao do mundo (leste, norte, cima), linha a linha.
        val r = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(r, vetor)
        val ang = FloatArray(3)
        SensorManager.getOrientation(r, ang)
        // Câmera traseira = −Z do aparelho; topo = +Y; verso apoiado no plano: normal = +Z.
        val camE = -r[2]; val camN = -r[5]; val camC = -r[8]
        val elevacao = Math.toDegrees(asin(camC.coerceIn(-1f, 1f).toDouble())).toFloat()
        val azimute = if (abs(elevacao) <= 60f) azimuteDe(camE, camN) else azimuteDe(r[1], r[4])
        val sinal = if (r[8] < 0f) -1f else 1f
        val nE = r[2] * sinal; val nN = r[5] * sinal; val nC = r[8] * sinal
        val mergulho = Math.toDegrees(acos(nC.coerceIn(-1f, 1f).toDouble())).toFloat()
        val rumo = if (sqrt(nE * nE + nN * nN) > 1e-6f) azimuteDe(nE, nN) else null
        _orientacao.value = Orientacao(
            azimuteGraus = azimute,
            elevacaoGraus = elevacao,
            arfagemGraus = Math.toDegrees(ang[1].toDouble()).toFloat() - viesArfagem,
            rolagemGraus = Math.toDegrees(ang[2].toDouble()).toFloat() - viesRolagem,
            rumoMergulhoGraus = rumo,
            inclinacaoSuperficieGraus = mergulho,
            precisaoBussola = precisaoBussola,
        )
    }

    private fun azimuteDe(leste: Float, norte: Float): Float =
        ((Math.toDegrees(atan2(leste.toDouble(), norte.toDouble())) + 360.0) % 360.0).toFloat()

    companion object {
        /** Leitura mais velha que isto não serve para a foto. */
        const val IDADE_VENCIDA_MS = 30_000L
        private val PROVEDORES = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        private const val SEM_PROVEDOR = "Localização desligada no aparelho: ligue o GPS."
    }
}
