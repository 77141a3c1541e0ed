/*
 * Holds the live apps by name, in one map shared process-wide.
 */
package appplugin

import app.AppInstance

object AppRegistry {
    val instances = HashMap<String, AppInstance>()
}
