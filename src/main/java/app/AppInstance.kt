/*
 * Construction registers the app by name; getInstance throws IllegalStateException for unknown
 * names.
 */
package app

import android.content.Context
import appplugin.AppRegistry

/** A named app, registered in AppRegistry while it lives. */
class AppInstance(val name: String, val context: Context) {
    init {
        AppRegistry.instances[name] = this
    }

    /**
     * Removes the name only while it maps to this instance; a repeat call throws.
     */
    fun release() = check(AppRegistry.instances.remove(name, this)) { "App $name was released already" }

    companion object {
        fun getInstance(name: String) = checkNotNull(AppRegistry.instances[name]) { "No app named $name" }
    }
}
