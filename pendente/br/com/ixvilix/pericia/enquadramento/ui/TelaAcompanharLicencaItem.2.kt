/*
 * Turns the suggestions the user has chosen into Condicionante records and passes them as one list
 * to captura.importarCondicionantes, all tied to a single empreendimento. The caller owns all the
 * state. escolhidas holds indices into sugestoes, and feito records that the import was sent. A
 * non-blank novoNome makes the click create a new empreendimento through a callback before
 * importing. Otherwise the current empreendimentoId is used, and it may be null.
 */
package br.com.ixvilix.pericia.enquadramento.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.ixvilix.pericia.dados.Condicionante
import br.com.ixvilix.pericia.enquadramento.norma.ChecklistAtividade
import br.com.ixvilix.pericia.enquadramento.norma.Sugestao
import br.com.ixvilix.pericia.ui.CapturaViewModel

/** Cadastra as condicionantes escolhidas, com lembrete, no empreendimento. */
@Composable
private fun TelaAcompanharLicencao
(
	emissao		: Long?,
	captura		: CapturaViewModel,
	escolhidas	: MutableState<Set<Int>>,
	sugestoes	: List<Sugestao>,
	atividade	: ChecklistAtividade,
	feito		: MutableState<Boolean>,
	novoNome	: MutableState<String>,
	empreendimentoId: MutableState<Long?>,
)
{
	Spacer(Modifier.height(12.dp))
	// importar sorts the indices so the records follow suggestion order. Each index must be valid
	// in sugestoes. detalhe joins only the non-null sentences with spaces. For example,
	// prazoTipico "90 dias" with prazoDefinido false gives "Prazo típico nos pareceres: 90 dias.
	// Data provisória: confira o prazo na sua licença. Atividade X." when the code is X.
	Box(
		modifier          = Modifier.padding(horizontal = 16.dp),
		contentAlignment  = Alignment.TopStart,
	)
	{
		// O momento do clique vale como data de captura, mesmo quando o empreendimento é criado depois.
		val importar : (Long, Long?) -> Unit =
		{ agora, emp                        ->
			val lista = escolhidas.value.sorted()
				.map
				{ i ->
					val s = sugestoes[	i	]
					Condicionante(
						descricao       = s.descricao,
						detalhe         = listOfNotNull(
							s.prazoTipico?.let	{ "Prazo típico nos pareceres: $it." },
							"Data provisória: confira o prazo na sua licença."
								.takeIf { !s.prazoDefinido },
							"Atividade ${atividade.codigo}.",
						)
							.joinToString(" "),
						prazoData       = s.prazoData,
						diasAntecedencia= s.diasAntecedencia,
						capturadoEm      = agora,
						empreendimentoId = emp,
					)
				}
			captura.importarCondicionantes(lista)
		}
		// The button is enabled only when nothing has been registered yet, at least one item is
		// chosen and emissao is non-null. With three chosen it reads "Cadastrar 3 com lembrete".
		// feito is set in the same click, whether or not criarEmpreendimento has called back yet.
		Botao(
			rotulo  = if (feito.value) "Cadastrado. Veja em Condicionantes"
					  else "Cadastrar ${escolhidas.value.size} com lembrete",
			ativo   = !feito.value && escolhidas.value.isNotEmpty() && emissao != null,
			primario= !feito.value && escolhidas.value.isNotEmpty() && emissao != null,
			aoClicar= {
				val agora = System.currentTimeMillis()
				val novo  = novoNome.value.trim()
				if (novo.isNotEmpty())
					captura.criarEmpreendimento(	novo	) { id ->
						importar(	agora,	id	)
					}
				else
					importar(	agora,	empreendimentoId.value	)
				feito.value = true
			},
		)
	}
	Spacer(Modifier.height(10.dp))
	Legenda("Prazos e frequências são os típicos dos pareceres públicos; a licença de cada empreendimento é que vale.")
	Spacer(Modifier.height(24.dp))
}
