package transport

/**
 * Upper case is absent; HeaderEntry lower-cases before checking.
 */
object HpackStatic {
    /** The characters that a lower-case header name may hold. */
    const val VALID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz-_."
}
