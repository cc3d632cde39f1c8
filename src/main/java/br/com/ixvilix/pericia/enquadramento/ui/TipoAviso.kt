/*
 * Public enum whose three constants, INFO, ATENCAO and ALERTA, classify a notice.
 */
package br.com.ixvilix.pericia.enquadramento.ui

enum class TipoAviso { INFO, ATENCAO, ALERTA }
