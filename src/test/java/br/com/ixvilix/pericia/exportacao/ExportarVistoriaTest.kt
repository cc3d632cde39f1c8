/*
 * Checks that ExportarVistoria turns a session's photos and track points into features and writes
 * them as a GeoPackage. Photos at (0, 0) are counted as having no coordinate and left out. The
 * track is built as one line ordered by time, whatever the input order. The written file is then
 * opened with SQLite to read its gpkg_contents metadata and its photo rows.
 */
package br.com.ixvilix.pericia.exportacao

import android.database.sqlite.SQLiteDatabase
import br.com.ixvilix.pericia.dados.Foto
import br.com.ixvilix.pericia.dados.PontoCaminhamento
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportarVistoriaTest {
    @Test fun geoPackageComFotosETrajetoEmSirgas() {
        fun foto(lat: Double, lon: Double) = Foto(sessaoId = 1, arquivoOriginal = "/f/$lat.jpg", sha256 = "h",
            lat = lat, lon = lon, precisaoM = 3f, instante = 0L)
        // The photo at (0.0, 0.0) is treated as having no coordinate.
        val fotos = listOf(foto(-19.9, -43.9), foto(0.0, 0.0))
        // Fora de ordem: a linha segue o instante.
        val trilha = listOf(PontoCaminhamento(sessaoId = 1, lat = -19.91, lon = -43.91, precisaoM = 5f, instante = 20),
            PontoCaminhamento(sessaoId = 1, lat = -19.90, lon = -43.90, precisaoM = 5f, instante = 10))
        val f = ExportarVistoria.feicoes("Vistoria", fotos, trilha)
        assertEquals(1, f.fotosSemCoordenada)
        // The point with instante 10 comes first, so the line starts at −43.90 even though the
        // list had it second.
        assertEquals(listOf(-43.90, -43.91), f.trajeto.single().first.coordinates.map { it.x })

        val gpkg = ExportarVistoria.gravarGeoPackage("Vistoria", f, File(Files.createTempDirectory("gpkg").toFile(), "v.gpkg"))
        SQLiteDatabase.openDatabase(gpkg.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT table_name, srs_id FROM gpkg_contents ORDER BY table_name", null).use { c ->
                val linhas = generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList()
                // Both layers are registered with the same srs_id, 4674, and sorted by table name.
                assertEquals(listOf("fotos" to 4674, "trajeto" to 4674), linhas)
            }
            // Only one row is in fotos, because the photo without a coordinate is left out.
            db.rawQuery("SELECT count(*) FROM fotos", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        }
    }
}
