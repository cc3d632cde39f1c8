/*
 * Room row for an empreendimento, which Condicionante rows reference by id.
 */
package br.com.ixvilix.pericia.dados

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "empreendimento")
data class Empreendimento(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nome: String,
    val criadoEm: Long
)
