/*
 * Holds one NavigationSession per process plus volatile fields shared between threads, created
 * lazily on first access.
 */
package id.garrilor.omox

import android.content.Context

internal class NavigationRuntime private constructor(context: Context) {
    val session = NavigationSession(NavigationDatabase(context.applicationContext))
    @Volatile var request: String? = null
    @Volatile var error: String? = null
    @Volatile var replan: String? = null
    @Volatile var voice = "stopped"

    companion object {
        @Volatile
        private var instance: NavigationRuntime? = null

        /**
         * Double-checked locking makes concurrent first calls create only one instance.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: NavigationRuntime(context).also { instance = it }
        }
    }
}
