/*
 * Checks that EstadoCampo takes its position from LocationManager. Started without location
 * permission, it reports a failure. After permission is granted and GPS is enabled, a second
 * iniciar clears the failure. A simulated fix then fills in the position, its quality, the
 * provider and the magnetic declination.
 */
package br.com.ixvilix.pericia.captura

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EstadoCampoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun posicaoVemDoLocationManagerEFaltaDePermissaoViraFalha() {
        val estado = EstadoCampo(app)
        estado.iniciar()
        assertNotNull(estado.falha.value)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Calling iniciar again after the grant is what clears the earlier failure in this test.
        estado.iniciar()
        assertNull(estado.falha.value)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -19.92; longitude = -43.94; accuracy = 4f; time = System.currentTimeMillis()
        })
        // The location update reaches listeners through the main looper, so the looper is idled
        // before the position is read.
        shadowOf(Looper.getMainLooper()).idle()
        val p = estado.posicao.value
        assertEquals(-19.92, p.lat!!, 1e-9)
        assertEquals(-43.94, p.lon!!, 1e-9)
        // A fix with 4 m accuracy is rated BOA.
        assertEquals(EstadoCampo.Qualidade.BOA, p.qualidade)
        assertEquals(LocationManager.GPS_PROVIDER, p.provedor)
        // Declinação em Belo Horizonte ≈ −23° (oeste).
        assertEquals(-23f, estado.declinacaoGraus.value!!, 3f)
        // parar ends the updates that iniciar started.
        estado.parar()
    }
}
