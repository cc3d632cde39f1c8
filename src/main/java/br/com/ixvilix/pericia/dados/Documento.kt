/*
 * Room row for an imported document, with its stored file, SHA-256, page counts, text file and an
 * optional session id that has no declared foreign key.
 */
package br.com.ixvilix.pericia.dados

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "documento")
data class Documento(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nome: String,
    val arquivo: String,
    val sha256: String,
    val paginas: Int,
    val paginasOcr: Int,
    val textoArquivo: String,
    val sessaoId: Long?,
    val importadoEm: Long
)
