package inject

/** Supplies a value. */
class Supplier(private val supplier: () -> Any?) {
    fun get(): Any? = supplier()
}
