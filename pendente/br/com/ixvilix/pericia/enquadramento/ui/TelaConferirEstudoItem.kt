/*
 * Lets the user pick a study PDF through a launcher that the caller supplies, and shows three
 * state values the caller fills in. While progresso is non-null, its text replaces the button
 * label and the button is no longer primary. erro appears as an alert and resumoLeitura as a
 * legend below it.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** O perito escolhe o PDF do estudo; a leitura é feita no aparelho. */
@Composable
private fun TelaConferirEstudo
(
	escolher		: ManagedActivityResultLauncher<Array<String>, Uri?>,
	progresso		: MutableState<String?>,
	erro			: MutableState<String?>,
	resumoLeitura	: MutableState<String?>,
)
{
	Legenda(
		"Escolha o PDF do estudo (RAS, RCA, PCA). A leitura é feita no aparelho; " +
			"o arquivo não sai dele. O app procura no texto cada item de \"antes de protocolar\" e de \"documentos\"."
	)
	Box(
		modifier          = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
		contentAlignment  = Alignment.TopStart,
	)
	{
		// The button stays enabled even while progress is shown. The picker receives only the PDF
		// MIME type, so only PDFs can be chosen.
		Botao(
			rotulo  = progresso.value ?: "Escolher o PDF",
			ativo   = true,
			primario= progresso.value == null,
			aoClicar= { escolher.launch(	arrayOf("application/pdf")	) },
		)
	}
	// Error and summary are independent, so both can show at once, and each hides when it is null.
	erro.value?.let	{ Aviso(it,	TipoAviso.ALERTA) }
	resumoLeitura.value?.let	{ Legenda(it) }
}
