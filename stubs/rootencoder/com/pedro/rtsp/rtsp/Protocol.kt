// Stand-in for RootEncoder's RTSP transport choice: TCP (RTP interleaved on the RTSP connection)
// is the one value this app uses.
package com.pedro.rtsp.rtsp

enum class Protocol { TCP }
