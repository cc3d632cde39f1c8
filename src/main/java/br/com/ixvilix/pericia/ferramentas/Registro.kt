package br.com.ixvilix.pericia.ferramentas

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import br.com.ixvilix.pericia.ui.CapturaViewModel

/** ViewModel da captura, obtido do ViewModelStoreOwner atual. */
@Composable
private fun vmCaptura(): CapturaViewModel = viewModel()
