/*
 * Wraps a lambda and calls it anew on every get, caching nothing.
 */
package inject

class Supplier(private val supplier: () -> Any?) {
    fun get(): Any? = supplier()
}
