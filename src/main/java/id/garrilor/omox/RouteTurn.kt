package id.garrilor.omox

/** Satu instruksi belokan pada rute beserta jaraknya. */
internal data class RouteTurn(
    val index: Int,
    val distance: Double,
    val instruction: String,
)
