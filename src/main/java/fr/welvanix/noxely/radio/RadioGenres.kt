package fr.welvanix.noxely.radio

/** Genres suggérés (filtre `tag` Radio Browser). */
val RADIO_GENRES = listOf("pop", "rock", "jazz", "classical", "electronic", "news", "chanson")
