/*
 * Gates photo picking behind a one-time request for ACCESS_MEDIA_LOCATION on Android 10+, then
 * runs the caller's action whatever the result. It also opens the app's system settings page so
 * the user can grant permissions by hand.
 */
package br.com.ixvilix.pericia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import br.com.ixvilix.pericia.captura.ExifCoordenada

@Composable
fun rememberAntesDeEscolherFoto(): (() -> Unit) -> Unit {
    val contexto = LocalContext.current
    // The single slot keeps the pending action across recompositions so the permission callback
    // can run it once and then clear it.
    val depois = remember { arrayOfNulls<(() -> Unit)>(1) }
    // The grant result is ignored, so the action runs whether the permission was granted or
    // denied.
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        depois[0]?.invoke(); depois[0] = null
    }
    // The function is rebuilt only when the context changes.
    return remember(contexto) {
        { acao ->
            val prefs = contexto.getSharedPreferences("permissoes", Context.MODE_PRIVATE)
            // Pede ACCESS_MEDIA_LOCATION uma única vez antes de seguir com a ação
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ExifCoordenada.podeLerLocalizacao(contexto)
                && !prefs.getBoolean("localizacao_fotos_pedida", false)) {
                // The flag is saved before launching, so the request is never shown twice, even if
                // the dialog is dismissed.
                prefs.edit().putBoolean("localizacao_fotos_pedida", true).apply()
                depois[0] = acao
                // If launching throws, the pending slot is cleared and the action runs at once.
                if (runCatching { pedir.launch(Manifest.permission.ACCESS_MEDIA_LOCATION) }.isFailure) {
                    depois[0] = null; acao()
                }
            } else acao()
        }
    }
}

/**
 * NEW_TASK lets a context that is not an Activity start the settings screen. Any failure is
 * silently swallowed.
 */
fun abrirPermissoesDoApp(contexto: Context) {
    runCatching {
        contexto.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", contexto.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
