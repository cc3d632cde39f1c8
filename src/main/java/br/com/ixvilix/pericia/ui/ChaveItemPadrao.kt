/*
 * Default key function that returns null for every element.
 */
package br.com.ixvilix.pericia.ui

private object ChaveItemPadrao : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null

}
