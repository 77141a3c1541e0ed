package local

/** Kind 2 keeps bundle metadata in [backing], a HashMap by bundle id; any other in the database. */
class BundleCache(val kind: Int, val backing: Any)
