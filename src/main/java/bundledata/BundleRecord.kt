/*
 * Carries one bundle's metadata, with its creation time split into whole seconds and nanos.
 */
package bundledata

class BundleRecord(
    val bundleId: String,
    val schemaVersion: Int,
    val createTime: Version,
    val totalDocuments: Int,
    val totalBytes: Long
) {
    class Version(val timestamp: Timestamp)

    class Timestamp(val seconds: Long, val nanos: Int)
}
