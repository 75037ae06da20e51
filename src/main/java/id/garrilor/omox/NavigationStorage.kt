package id.garrilor.omox

/** Where a navigation keeps its route and its state, both as JSON text. */
interface NavigationStorage {
    fun route(): String?
    fun state(): String?
    fun start(route: String, state: String)
    fun update(state: String)
}
