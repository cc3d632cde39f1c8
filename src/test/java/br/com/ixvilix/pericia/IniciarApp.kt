package br.com.ixvilix.pericia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import br.com.ixvilix.pericia.stubs.ServidorGeo
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Início do app sob o Robolectric (não é um teste: o README o roda com `-Dtest=IniciarApp`). Faz só
 * o papel do Android: abre a MainActivity com o intent do lançador (ACTION_MAIN, CATEGORY_LAUNCHER),
 * espera a tela assentar, imprime o que ela mostra e grava a imagem em target/inicio.png. Antes,
 * sobe o [ServidorGeo] e aponta para ele todo serviço de fora, para as ferramentas lerem desta máquina.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    private val servidor = ServidorGeo().iniciar().also { it.apontar() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val imagem = File("target/inicio.png")
        runCatching {
            val raiz = app.activity.window.decorView
            val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            app.runOnUiThread { raiz.draw(Canvas(bmp)) }
            imagem.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Imagem da tela: ${imagem.absolutePath}")
        }.onFailure { println("Imagem não gravada: ${it.message}") }
    }

    @After fun parar() = servidor.parar()
}
