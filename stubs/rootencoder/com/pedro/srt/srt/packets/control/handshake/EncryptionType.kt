// Stand-in for RootEncoder's SRT encryption choice: AES128 is the one value this app uses.
package com.pedro.srt.srt.packets.control.handshake

enum class EncryptionType { AES128 }
