package inject

/** Supplies a value. */
class Dispatcher3(private val supplier: () -> Any?) {
    fun get(): Any? = supplier()
}
