/*
 * Content-type function that returns null for every item of any type.
 */
package fr.welvanix.noxely.ui.offline

object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
