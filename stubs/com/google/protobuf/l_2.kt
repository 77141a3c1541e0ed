// Stand-in for protobuf's ByteString under its shrunk name: the write stream's resume token.
package com.google.protobuf

class l_2(val bytes: ByteArray)
