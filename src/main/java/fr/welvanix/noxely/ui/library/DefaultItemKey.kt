/*
 * Key function that maps every item, whatever it is, to null.
 */
package fr.welvanix.noxely.ui.library

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
