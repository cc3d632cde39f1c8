package br.com.ixvilix.pericia.geo

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Pergunta ao servidor, por "contagem", se as camadas guardadas no aparelho ainda
 * conferem com a base oficial.
 *
 * "Contagem" é uma consulta que devolve só QUANTAS feições existem (não baixa nenhuma). É
 * o jeito barato de saber se uma camada mudou desde o último download, sem repetir o
 * download inteiro a cada conferência.
 */
object ConferenciaAtualizacao {

    /** Uma camada que mudou de tamanho: o que esperávamos x o que o servidor tem agora. */
    data class Item(
        val onde: String,        // "pacote do app" ou nome da região
        val camada: String,
        val noAparelho: Int,
        val noServidor: Int,
    )

    /**
     * conferidas plus semResposta always equals the number of layers queried. em is the local date
     * in ISO form, e.g. 2024-05-31.
     */
    data class Resultado(
        val conferidas: Int,
        val semResposta: Int,
        val mudaram: List<Item>,
        val em: String,
    )

    /**
     * Confere o pacote do app (com as contagens de [pacote]) e cada região baixada
     * ([regioes]).
     *
     * A referência de cada pacote é a contagem DAQUELE pacote, não uma baixa mais recente
     * em outro lugar: conferir a região contra a contagem do pacote de BASE nasceria
     * "atrasada" e acusaria mudança que não existe.
     */
    suspend fun conferir(
        pacote: Map<String, Int>,
        regioes: List<PacoteRegional.Regiao>,
    ): Resultado = coroutineScope {
        // Cada tarefa devolve a camada que mudou (ou null) e se o servidor respondeu.
        val tarefas = mutableListOf<Deferred<Pair<Item?, Boolean>>>()

        // O pacote do app: conferido contra a base inteira, sem recorte de área.
        for ((tabela, noAparelho) in pacote) {
            // Tables missing from the catalog are skipped without a trace, counted neither as
            // checked nor as unanswered.
            val camada = CatalogoCamadas.porTabela(tabela) ?: continue
            tarefas += async(Dispatchers.IO) {
                val naBase = PacoteRegional.contar(camada.tecnico, null)
                if (naBase != null) {
                    (if (naBase != noAparelho) Item("pacote do app", camada.nome, noAparelho, naBase) else null) to true
                } else {
                    // A null count means no answer from the server. It counts as semResposta and
                    // is never reported as a change.
                    null to false
                }
            }
        }

        for (regiao in regioes) {
            // Bounds in min lon, min lat, max lon, max lat order. Each region is counted only
            // inside its own box, unlike the app package, which passes null.
            val caixaRegiao = doubleArrayOf(regiao.minLon, regiao.minLat, regiao.maxLon, regiao.maxLat)
            // If the region file fails to open, this map is empty, so that region adds no tasks
            // and is not counted as unanswered.
            for ((tabela, noAparelho) in contagensGuardadas(regiao.arquivo)) {
                val camada = CatalogoCamadas.porTabela(tabela) ?: continue
                tarefas += async(Dispatchers.IO) {
                    val naBase = PacoteRegional.contar(camada.tecnico, caixaRegiao)
                    if (naBase != null) {
                        (if (naBase != noAparelho) Item("região \"${regiao.nome}\"", camada.nome, noAparelho, naBase) else null) to true
                    } else {
                        null to false
                    }
                }
            }
        }

        val respostas = tarefas.map { it.await() }
        Resultado(
            conferidas = respostas.count { it.second },
            semResposta = respostas.count { !it.second },
            mudaram = respostas.mapNotNull { it.first },
            em = LocalDate.now().toString(),
        )
    }

    /**
     * As contagens que o [PacoteRegional] gravou na hora do download, lidas direto da
     * coluna `n_servidor`. Se o arquivo não abrir, devolve um mapa vazio.
     */
    private fun contagensGuardadas(arquivo: File): Map<String, Int> =
        runCatching {
            val db = SQLiteDatabase.openDatabase(
                arquivo.absolutePath, null, SQLiteDatabase.OPEN_READONLY,
            )
            try {
                val saida = HashMap<String, Int>()
                // Rows with a null n_servidor are left out. If a table appears twice, the last row
                // wins.
                db.rawQuery(
                    "SELECT tabela, n_servidor FROM pericia_camadas WHERE n_servidor IS NOT NULL",
                    null,
                ).use { c ->
                    while (c.moveToNext()) saida[c.getString(0)] = c.getInt(1)
                }
                saida
            } finally {
                // Closed in finally so a failing query still releases the file. runCatching then
                // turns the error into an empty map.
                db.close()
            }
        }.getOrDefault(emptyMap())
}
