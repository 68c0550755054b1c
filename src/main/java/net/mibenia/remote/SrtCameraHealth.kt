/*
 * Turns periodic stream statistics into a bitrate target, a keyframe request and a reconnect
 * decision. sample receives cumulative dropped-frame and lost-packet totals and keeps the previous
 * totals to detect increases. Every call refreshes the clock that controlTimedOut checks, even
 * when not connected.
 */
package net.mibenia.remote

/**
 * Backpressure and reconnect policy. Bitrate drops at once on congestion,
 * dropped frames or packet loss, and rises only after three consecutive
 * clean samples.
 */
class SrtCameraHealth(startMs: Long) {
    private var cleanSamples = 0
    private var dropped = 0L
    private var lostPackets = 0
    private var missingVideo = 0
    private var lastStatus = startMs
    private var lastKeyRequest = startMs

    fun controlTimedOut(now: Long): Boolean = now - lastStatus >= 18_000L

    data class Sample(val bitrate: Int, val keyframe: Boolean, val reconnect: Boolean)

    fun sample(
        now: Long,
        receiving: Boolean,
        connected: Boolean,
        crowded: Boolean,
        totalDropped: Long,
        totalLost: Int,
        bitrate: Int,
        ceiling: Int,
    ): Sample {
        lastStatus = now
        if (!connected) return Sample(bitrate, false, false)
        val droppedIncreased = totalDropped > dropped
        /**
         * At least three newly lost packets since the last sample count as loss; e.g. totals of 10
         * then 13 trigger a cut.
         */
        val lossReported = totalLost.toLong() - lostPackets >= 3L
        dropped = totalDropped
        lostPackets = totalLost
        missingVideo = if (receiving) 0 else missingVideo + 1
        cleanSamples = if (crowded || droppedIncreased || lossReported || !receiving)
            0 else cleanSamples + 1
        var next = bitrate
        when {
            crowded || droppedIncreased || lossReported ->
                next = (bitrate * 0.75).toInt().coerceAtLeast(550_000)
            cleanSamples >= 3 -> {
                cleanSamples = 0
                next = (next + 200_000).coerceAtMost(ceiling)
            }
        }
        /**
         * Keyframe requests are limited to one per 2.5 s.
         */
        val requestKey = (droppedIncreased || missingVideo >= 2) &&
            now - lastKeyRequest >= 2_500L
        if (requestKey) lastKeyRequest = now
        /**
         * A reconnect is signalled after seven consecutive connected samples without video.
         */
        return Sample(next, requestKey, missingVideo >= 7)
    }
}
