/*
 * Lists the two media kinds an entry can carry: audio or video.
 */
package fr.welvanix.noxely.model

enum class MediaKind { AUDIO, VIDEO }
