/*
 * Checks that the FileProvider configuration covers every folder the app hands to other apps. For
 * a file under files/geologia, in the cache folder and in the external files folder, getUriForFile
 * must return a content URI rather than throw.
 */
package br.com.ixvilix.pericia

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun fileProviderCobreAsPastasQueOAppCompartilha() {
        val autoridade = "${context.packageName}.fileprovider"
        for (pasta in listOf(File(context.filesDir, "geologia"), context.cacheDir, context.getExternalFilesDir(null)!!)) {
            // mkdirs creates the geologia subfolder, which may not exist yet, before the file is
            // written into it.
            val f = File(pasta, "x.txt").apply { parentFile!!.mkdirs(); writeText("x") }
            assertEquals("content", FileProvider.getUriForFile(context, autoridade, f).scheme)
        }
    }
}
