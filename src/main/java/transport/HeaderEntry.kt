package transport

import java.util.Locale

/** A header name, kept in lower case, and the marshaller that reads its value. */
class HeaderEntry(name: String, val marshaller: (ByteArray) -> Any?) {
    val name = name.lowercase(Locale.ROOT)

    init {
        // Checked after lower-casing, so upper-case letters pass but spaces do not.
        require(this.name.all { it in HpackStatic.VALID_CHARS }) { "Invalid character in header name: $name" }
    }
}
