/*
 * Lists the four answer values; NAO_RESPONDIDO marks an item left unmarked, excluded from marked
 * counts.
 */
package br.com.ixvilix.pericia.fichas

enum class ValorResposta { CONFORME, NAO_CONFORME, NAO_SE_APLICA, NAO_RESPONDIDO }
