/*
 * Checks how PacoteRegional.colunaSegura rewrites attribute names into column names, and the byte
 * layout blobGpkg gives a point.
 */
package br.com.ixvilix.pericia.geo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

class PacoteRegionalTest {
    @Test fun colunasEGeometriaDoGeoPackage() {
        assertEquals("nome_do_rio", PacoteRegional.colunaSegura("Nome do Rio"))
        // fid and names that start with a digit get the c_ prefix; spaces and hyphens become
        // underscores.
        assertEquals("c_fid", PacoteRegional.colunaSegura("fid"))
        assertEquals("c_2019_ano", PacoteRegional.colunaSegura("2019-ano"))
        // Cabeçalho "GP", versão 0, flags 1 (little-endian), srs_id 4674 = 0x00001242 LE; depois o WKB.
        val blob = PacoteRegional.blobGpkg(GeometryFactory().createPoint(Coordinate(-44.0, -20.0)))
        assertArrayEquals(byteArrayOf(0x47, 0x50, 0, 1, 0x42, 0x12, 0, 0, 1), blob.copyOf(9))
        // 8 header bytes with no envelope plus 21 bytes of WKB point: byte order, a 4-byte type
        // and two 8-byte doubles.
        assertEquals(8 + 21, blob.size)
    }
}
