package fr.welvanix.noxely.sources

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Texte non vide d'un champ, qu'il soit une valeur simple ou le premier élément d'un tableau. */
fun JsonObject.text(key: String): String? {
    val element: JsonElement = this[key] ?: return null
    // A blank string counts as absent, and so does an array whose first element is not a
    // primitive; later elements are never consulted.
    return when (element) {
        is JsonPrimitive -> element.content.takeIf { it.isNotBlank() }
        is JsonArray -> (element.firstOrNull() as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
        is JsonObject -> null
    }
}
