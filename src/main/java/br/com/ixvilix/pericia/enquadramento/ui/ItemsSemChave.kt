/*
 * A key function that returns null for every item.
 */
package br.com.ixvilix.pericia.enquadramento.ui

object ItemsSemChave : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
