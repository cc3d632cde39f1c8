package br.com.ixvilix.pericia.abrir

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordenadasRecebidasTest {
    private fun confere(esperado: Pair<Double, Double>, lido: Pair<Double, Double>?, tol: Double = 1e-7) {
        assertEquals(esperado.first, lido!!.first, tol)
        assertEquals(esperado.second, lido.second, tol)
    }

    @Test fun achaCoordenadaNoTextoCompartilhado() {
        confere(-19.9167 to -43.9345, CoordenadaNoTexto.achar("Olha: https://www.google.com/maps/@-19.9167,-43.9345,17z"))
    }

    @Test fun planilhaUtmComColunaDeFuso() {
        // BOM, fim de linha \r\n, cabeçalho com apelidos (Leste/Norte/Zona) e decimal com vírgula.
        val csv = "\uFEFFPonto;Leste;Norte;Zona\r\n" +
            "P1;706978;8203677;23S\r\n" +
            "P2;611520;7797383;23 K\r\n" +
            "P3;660896,238;8285807,633;22S\r\n"
        val lido = CsvCoordenadas.ler(csv, null)
        assertEquals(listOf("P1", "P2", "P3"), lido.pontos.map { it.nome })
        confere(-16.23874764 to -43.06347036, lido.pontos[0].lat to lido.pontos[0].lon)
        confere(-19.91670328 to -43.93450334, lido.pontos[1].lat to lido.pontos[1].lon)
        confere(-15.5 to -49.5, lido.pontos[2].lat to lido.pontos[2].lon)
        assertEquals(emptyList<String>(), lido.avisos)

        // Sem coluna de fuso: usa o de onde a pessoa está e diz qual (com o hemisfério).
        val semFuso = CsvCoordenadas.ler("E,N\n706978,8203677\n", -16.0 to -43.0)
        confere(-16.23874764 to -43.06347036, semFuso.pontos[0].lat to semFuso.pontos[0].lon)
        assertEquals(true, semFuso.avisos.single().contains("usei o fuso 23S"))
    }
}
