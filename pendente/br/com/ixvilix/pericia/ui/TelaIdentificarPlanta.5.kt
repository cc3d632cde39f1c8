package br.com.ixvilix.pericia.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.ixvilix.pericia.flora.PlantNet

/** Campo para a chave do Pl@ntNet, que fica só no aparelho. */
@Composable
private fun CampoChave(atual: String, aoSalvar: (String) -> Unit) {
    // This is read here because abrir needs it inside the click lambda.
    val contexto = LocalContext.current
    // Saveable so typing survives rotation. The initial value comes from atual only the first
    // time, so later changes to atual do not reset what the user has typed.
    var texto by rememberSaveable { mutableStateOf(atual) }
    CartaoPainel {
        Text(
            "O Pl@ntNet é gratuito para uso não comercial, com uma cota diária por " +
                "chave. Crie a sua conta em my.plantnet.org, copie a chave da API " +
                "(\"API key\") e cole aqui. Ela fica só neste aparelho.",
            color = Cores.textoFraco,
            fontSize = Tipos.explicativo,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        AcaoTexto(
            texto = "Abrir my.plantnet.org para criar a chave ↗",
            onClick = { abrir(contexto, "https://my.plantnet.org/") },
        )
        Spacer(Modifier.height(6.dp))
        // Input is trimmed on every change, so spaces around a pasted key are removed before the
        // check and before saving.
        OutlinedTextField(
            value = texto,
            onValueChange = { valor -> texto = valor.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Chave da API") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The same check drives both the warning and the save button, so text it rejects can never
        // be saved. An empty field shows no warning, but the button still follows this check.
        val parece = PlantNet.chaveParece(texto)
        if (texto.isNotBlank() && !parece) {
            Text(
                "Isso não parece uma chave (só letras e números, sem espaço).",
                color = Cores.atencaoClaro,
                fontSize = Tipos.detalhe,
            )
        }
        Spacer(Modifier.height(8.dp))
        BotaoLargo(
            texto = "Salvar chave",
            ativado = parece,
            onClick = { aoSalvar(texto) },
        )
    }
}
