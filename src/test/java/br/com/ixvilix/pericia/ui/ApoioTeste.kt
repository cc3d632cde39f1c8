package br.com.ixvilix.pericia.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf

/** Deixa o looper principal e o Dispatchers.IO andarem até [condicao] valer. */
internal fun esperar(condicao: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (!condicao()) {
        check(System.currentTimeMillis() < limite) { "tempo esgotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Um view model com o GPS ligado e uma posição dada pelo ShadowLocationManager (BH, ±4 m). */
internal fun vmComPosicao(app: Application): CapturaViewModel {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val vm = CapturaViewModel(app)
    vm.estadoCampo.iniciar()
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -19.92; longitude = -43.94; accuracy = 4f; time = System.currentTimeMillis()
    })
    esperar { vm.estadoCampo.posicao.value.temPosicao }
    return vm
}

/** O FileProvider guarda num campo estático as pastas do Application do 1º teste: esquece-as. */
internal fun esquecerFileProvider() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
