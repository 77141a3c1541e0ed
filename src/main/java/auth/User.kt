package auth

/** A user, equal by uid; a null uid is the signed-out user. */
data class User(val uid: String?)
