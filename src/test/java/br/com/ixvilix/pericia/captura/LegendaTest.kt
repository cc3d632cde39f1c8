/*
 * Checks that Legenda.gerar writes the caption and watermark into a new file and leaves the
 * original photo unchanged byte for byte. A flat green 1080 × 810 JPEG and a red 100 × 100
 * watermark are made with java.awt. Pixels of the output are then sampled where the black caption
 * band, the watermark and the bare photo should be.
 */
package br.com.ixvilix.pericia.captura

import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.geo.FormatoCoordenada
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegendaTest {
    /**
     * Splits the packed RGB int into its red, green and blue bytes.
     */
    private fun cor(img: BufferedImage, x: Int, y: Int) = img.getRGB(x, y).let { Triple(it shr 16 and 255, it shr 8 and 255, it and 255) }

    @Test fun legendaEMarcaVaoNumaCopiaEOOriginalFicaIntacto() {
        val pasta = Files.createTempDirectory("legenda").toFile()
        val original = File(pasta, "foto.jpg")
        ImageIO.write(BufferedImage(1080, 810, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color(0, 160, 0); fillRect(0, 0, 1080, 810) }
        }, "jpg", original)
        val marca = File(pasta, "marca.png")
        ImageIO.write(BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 100, 100) }
        }, "png", marca)
        val antes = original.readBytes()
        val foto = Foto(sessaoId = 1, arquivoOriginal = original.path, sha256 = "", lat = -19.9, lon = -43.9,
            precisaoM = 5f, instante = 0L)

        // A watermark size of 0.1 gives a tenth of the 1080 px width, 108 px. Only the date
        // attribute is requested.
        val saida = Legenda.gerar(original, File(pasta, "foto_legenda.jpg"), foto, "Vistoria", marca,
            PosicaoMarca.INFERIOR_DIREITA, 1f, FormatoCoordenada.GRAUS_DECIMAIS, 1f, setOf(AtributoLegenda.DATA),
            escalaTexto = 1f, estiloMarca = EstiloMarcaDagua(tamanho = 0.1f), estiloLegenda = EstiloLegenda())

        // The original's bytes are compared with the copy read before gerar ran.
        assertArrayEquals(antes, original.readBytes())
        val img = ImageIO.read(saida)
        assertEquals(1080 to 810, img.width to img.height)
        // Faixa de 2 linhas: 2 × 26 × 1,35 + 2 × 16 ≈ 102 px, preta, embaixo.
        assertEquals(102.2f, Legenda.alturaFaixa(1080f, 2, 1f), 0.01f)
        val (r, g, b) = cor(img, 1040, 790)
        // The thresholds are loose because JPEG compression shifts colours, especially near edges
        // and text.
        assertTrue("faixa $r,$g,$b", r < 40 && g < 40 && b < 40)
        // Marca de 108 px no canto inferior direito, acima da faixa: x 956..1064, y 584..692.
        val (mr, mg, _) = cor(img, 1010, 640)
        assertTrue("marca $mr,$mg", mr > 200 && mg < 60)
        // y 560 lies above the watermark's top at 584, so the green photo must still show there.
        val (fr, fg, _) = cor(img, 1010, 560)
        assertTrue("foto $fr,$fg", fr < 60 && fg > 120)
    }
}
