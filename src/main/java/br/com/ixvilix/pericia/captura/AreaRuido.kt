package br.com.ixvilix.pericia.captura

/** Classes de área/zoneamento para ruído ambiental, com limites diurno e noturno. */
enum class AreaRuido(val rotulo: String, val diurno: Int, val noturno: Int) {
    /**
     * In every entry the night limit is at or below the day limit. The two last mixed areas share
     * 55 dBA at night.
     */
    RURAL("Área de residências rurais", 40, 35),
    ESTRITAMENTE_RESIDENCIAL("Área estritamente residencial urbana ou de hospitais ou de escolas", 50, 45),
    MISTA_RESIDENCIAL("Área mista predominantemente residencial", 55, 50),
    MISTA_COMERCIAL("Área mista com predominância de atividades comerciais e/ou administrativa", 60, 55),
    MISTA_LAZER("Área mista com predominância de atividades culturais, lazer e turismo", 65, 55),
    INDUSTRIAL("Área predominantemente industrial", 70, 60);

    /** Limite (dBA) conforme o período do dia. */
    fun limite(noturno: Boolean): Int = if (noturno) this.noturno else this.diurno
}
