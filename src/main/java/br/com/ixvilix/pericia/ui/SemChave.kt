/*
 * A key function that ignores its argument and always returns null.
 */
package br.com.ixvilix.pericia.ui

private object SemChave : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
