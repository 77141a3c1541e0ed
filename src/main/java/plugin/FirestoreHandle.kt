package plugin

/** Names the Firestore instance that a call is for. */
data class FirestoreHandle(val appName: String, val databaseId: String)
