/*
 * Holds a single remote StreamHandle, readable as stream.
 */
package client

import remote.StreamHandle

class WatchStream(val stream: StreamHandle)
