/*
 * Room row for a condicionante: a due date, a completion flag, optional photo and audio with
 * SHA-256 fields, and an optional link to an Empreendimento.
 */
package br.com.ixvilix.pericia.dados

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting the linked Empreendimento keeps this row but sets empreendimentoId to null.
 */
@Entity(
    tableName = "condicionante",
    foreignKeys = [ForeignKey(
        entity = Empreendimento::class, parentColumns = ["id"], childColumns = ["empreendimentoId"],
        onDelete = ForeignKey.SET_NULL
    )]
)
/**
 * An id of 0 lets Room generate the key on insert.
 */
data class Condicionante(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val descricao: String,
    val formaCumprimento: String?,
    val prazoData: Long,
    val criadaEm: Long,
    val cumprida: Boolean = false,
    val fotoArquivo: String? = null,
    val fotoSha256: String? = null,
    val audioArquivo: String? = null,
    val audioDuracaoSegundos: Int? = null,
    val audioSha256: String? = null,
    val audioTranscricao: String? = null,
    val diasAntecedencia: Int = 15,
    val empreendimentoId: Long? = null
)
