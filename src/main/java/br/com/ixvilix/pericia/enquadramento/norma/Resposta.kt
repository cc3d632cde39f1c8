/*
 * Enumerates three answer values, SIM, NAO and NAO_SEI, in declared order.
 */
package br.com.ixvilix.pericia.enquadramento.norma

enum class Resposta { SIM, NAO, NAO_SEI }
