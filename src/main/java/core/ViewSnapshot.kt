/*
 * Carries documents by key and whether they came from the local cache.
 */
package core

import model.DocumentKey

class ViewSnapshot(val documents: Map<DocumentKey, Any?>, val isFromCache: Boolean)
