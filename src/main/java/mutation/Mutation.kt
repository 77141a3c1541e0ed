/*
 * Pairs a document key with the value written to it, which may be null.
 */
package mutation

import model.DocumentKey

class Mutation(val key: DocumentKey, val value: Any?)
