package br.com.ixvilix.pericia.captura

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Extrai a coordenada que a câmera gravou no EXIF da foto.
 *
 * No Android 10+, a localização nas fotos some por padrão: o MediaStore devolve
 * um URI "redigido" cujo EXIF vem sem GPS. Para ler de verdade, é preciso
 * (a) declarar `ACCESS_MEDIA_LOCATION`, (b) ter a permissão concedida e
 * (c) abrir o original com [MediaStore.setRequireOriginal].
 */
object ExifCoordenada {

    /** Extensões cuja origem é uma foto (o que pode carregar GPS do EXIF). */
    val EXTENSOES_FOTO = setOf("jpg", "jpeg", "heic", "heif", "webp", "png", "dng")

    data class Resultado(
        val lat: Double,
        val lon: Double,
        val altitudeM: Double? = null,
    )

    /** O que se conseguiu dizer sobre o GPS de uma foto, e por quê. */
    sealed interface Leitura {
        data class Ok(val resultado: Resultado) : Leitura
        /** [motivo] é a frase que vai para o campo, com o próximo passo embutido. */
        data class Sem(val motivo: String) : Leitura
    }

    /** Esta foto carrega uma coordenada? null se não foi possível obtê-la. */
    fun ler(contexto: Context, uri: Uri): Resultado? = (avaliar(contexto, uri) as? Leitura.Ok)?.resultado

    /**
     * With bytes only, no unredacted original can be requested; the EXIF is read as given.
     */
    fun ler(bytes: ByteArray): Resultado? = (avaliar(bytes) as? Leitura.Ok)?.resultado

    /** Como [ler], mas diz *por que* vazio — e diferencia o "escondeu" do "nunca houve". */
    fun avaliar(contexto: Context, uri: Uri): Leitura {
        // Any failure or null stream while opening or reading ends here; the whole photo is loaded
        // into memory.
        val bytes = runCatching {
            abrir(contexto, uri)?.use { it.readBytes() }
        }.getOrNull() ?: return Leitura.Sem("Não consegui abrir a foto.")

        return avaliar(bytes)
    }

    fun avaliar(bytes: ByteArray): Leitura {
        // Bytes that cannot be parsed are reported as having no GPS, not as an open failure.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return Leitura.Sem(MOTIVO_SEM_GPS)
        return deExif(exif)
    }

    /**
     * O app consegue, de fato, ler a localização das fotos? Sem isso o EXIF
     * vem "redigido" e a coordenada não aparece mesmo existindo.
     */
    fun podeLerLocalizacao(contexto: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            contexto.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @Throws(FileNotFoundException::class)
    fun abrir(contexto: Context, uri: Uri): InputStream? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && podeLerLocalizacao(contexto)) {
            // Pede o original, com o EXIF sem redação; se falhar, cai no URI recebido.
            val original = runCatching {
                // setRequireOriginal is applied only to MediaStore URIs; other URIs are converted
                // first, and a failed conversion falls back to the URI as received.
                val base = if (uri.authority == MediaStore.AUTHORITY) uri
                           else runCatching { MediaStore.getMediaUri(contexto, uri) }.getOrNull()
                base?.let {
                    contexto.contentResolver.openInputStream(MediaStore.setRequireOriginal(it))
                }
            }.getOrNull()
            if (original != null) return original
        }
        // This may return EXIF with the location redacted, and may throw FileNotFoundException.
        return contexto.contentResolver.openInputStream(uri)
    }

    private fun deExif(exif: ExifInterface): Leitura {
        // A tag that is present without a usable coordinate counts as hidden by Android; no tag at
        // all means the photo never had GPS.
        val temMarca = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null ||
            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null

        val latLon = FloatArray(2)
        val achou = runCatching { exif.getLatLong(latLon) }.getOrDefault(false)
        val lat = latLon[0].toDouble()
        val lon = latLon[1].toDouble()
        // NaN or exactly 0,0 is rejected as no coordinate, so a real position at 0,0 is also
        // reported as missing.
        if (!achou || lat.isNaN() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) {
            return Leitura.Sem(if (temMarca) MOTIVO_ESCONDIDA else MOTIVO_SEM_GPS)
        }
        // The NaN default marks a missing altitude, which becomes null.
        val alt = exif.getAltitude(Double.NaN).takeUnless { it.isNaN() }
        return Leitura.Ok(Resultado(lat, lon, alt))
    }

    const val MOTIVO_ESCONDIDA =
        "O Android escondeu a localização desta foto. Permita o acesso à " +
            "localização das fotos quando o app pedir (ou em Configurações › Apps › " +
            "Chão Geo MG › Permissões), ou escolha a foto navegando pelo " +
            "armazenamento do aparelho (menu ☰ › nome do aparelho › DCIM › Camera), " +
            "e não pelas Recentes nem pelo Google Fotos."

    const val MOTIVO_SEM_GPS =
        "Esta foto não tem a coordenada do GPS gravada: a câmera estava com a " +
            "localização desligada, ou um app de mensagem ou de galeria apagou a " +
            "marca ao recomprimir. No WhatsApp, mande a foto como Documento; na " +
            "câmera do celular, ligue \"Salvar local\"."
}
