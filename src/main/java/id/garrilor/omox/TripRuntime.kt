package id.garrilor.omox

import android.content.Context
import android.provider.Settings

class TripRuntime private constructor(context: Context) {
    /**
     * The boot count tags location events, so elapsed times are only compared within one boot.
     */
    val recorder = TripRecorder(
        TripDatabase(context.applicationContext),
        bootId = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0).toString(),
    )
    @Volatile var startRequest: String? = null
    @Volatile var error: String? = null
    @Volatile var locationStatus = "idle"

    companion object {
        @Volatile
        private var instance: TripRuntime? = null

        /**
         * Double-checked locking creates one runtime per process.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: TripRuntime(context).also { instance = it }
        }
    }
}
