package remote

/**
 * Names are lower case, to match HeaderEntry's lower-cased names.
 */
object StreamHeaders {
    /** The lower-case names of the response headers worth logging. */
    val WHITELISTED = setOf(
        "date",
        "x-google-backends",
        "x-google-netmon-label",
        "x-google-service",
        "x-google-gfe-request-trace"
    )
}
