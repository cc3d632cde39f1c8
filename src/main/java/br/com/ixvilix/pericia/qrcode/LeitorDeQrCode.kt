package br.com.ixvilix.pericia.qrcode

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Decodifica QR Codes em tempo real a partir dos quadros da camera, usando a
 * biblioteca ZXing. Analisa so a luminancia (luma) do quadro YUV, que e
 * justamente o que o leitor precisa; assim nao ha conversao de cores a fazer.
 */
class LeitorDeQrCode(private val aoLer: (String) -> Unit) : ImageAnalysis.Analyzer {

    private val leitor = MultiFormatReader()
    private val dicas = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))

    override fun analyze(imageProxy: ImageProxy) {
        val planoY = imageProxy.planes.firstOrNull()
        if (planoY == null) {
            // With no luma plane there is nothing to decode, but the frame must still be closed or
            // CameraX delivers no further frames.
            imageProxy.close()
            return
        }

        // Copia a luminancia do plano Y para um vetor de bytes.
        val dados = ByteArray(planoY.buffer.remaining())
        planoY.buffer.get(dados)

        try {
            val fonte = PlanarYUVLuminanceSource(
                dados, planoY.rowStride, imageProxy.height,
                0, 0, imageProxy.width, imageProxy.height, false,
            )
            // The hints restrict decoding to QR_CODE, so other barcode formats are never reported.
            val resultado = leitor.decode(BinaryBitmap(HybridBinarizer(fonte)), dicas)
            // This runs for every frame that decodes, so a code held in view is reported
            // repeatedly.
            aoLer(resultado.text)
        } catch (e: NotFoundException) {
            // Nenhum QR Code neste quadro: continua tentando nos proximos.
        } finally {
            // Indispensavel: libera para o CameraX entregar o proximo quadro.
            imageProxy.close()
        }
    }
}
