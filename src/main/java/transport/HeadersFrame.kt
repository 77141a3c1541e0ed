package transport

/** A response's headers, each a name and a value as bytes, in the order they came. */
class HeadersFrame(private val headers: List<Pair<ByteArray, ByteArray>>) {
    val size get() = headers.size

    fun nameBytes(i: Int) = headers[i].first

    /** The last value under the entry's name, read by its marshaller, or null. */
    fun get(entry: HeaderEntry): Any? {
        // Names compared as ISO-8859-1 ignoring case, so every byte maps to one char.
        val header = headers.lastOrNull { String(it.first, Charsets.ISO_8859_1).equals(entry.name, ignoreCase = true) }
        // Null when absent; the marshaller is not called.
        return header?.let { entry.marshaller(it.second) }
    }

    companion object {
        val ASCII_MARSHALLER: (ByteArray) -> Any? = { String(it, Charsets.US_ASCII) }
    }
}
