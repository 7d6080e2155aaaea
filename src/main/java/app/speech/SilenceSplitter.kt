package app.speech

/**
 * Decides where to cut a long stretch of audio so that every piece stays
 * within a maximum length. It only returns indices, so the policy can be
 * tested without audio.
 */
object SilenceSplitter {

    /**
     * End indices of consecutive chunks over [samples]. The last entry is always
     * `samples.size`. While more than [maxLength] samples remain after the
     * current start, the next cut is the center of the quietest 160-sample frame
     * in `[start + minLength, start + maxLength)`. If that span holds no whole
     * frame, the cut is `start + maxLength`.
     */
    fun splitIndices(
        samples: FloatArray,
        maxLength: Int,
        minLength: Int,
    ): List<Int> {
        // minLength of at least 1 makes every cut land beyond the current start, so the loop
        // always ends.
        require(minLength in 1..maxLength) { "need 0 < minLength <= maxLength" }
        val cuts = ArrayList<Int>()
        var start = 0
        // Only runs while more than maxLength samples remain, so every frame it scans lies inside
        // the array and the last chunk is never longer than maxLength. Empty input gives [0].
        while (samples.size - start > maxLength) {
            start = findQuietPoint(
                samples = samples,
                start = start + minLength,
                end = start + maxLength,
            )
            cuts.add(start)
        }
        cuts.add(samples.size)
        return cuts
    }

    /** Center of the quietest 160-sample frame in `[start, end)`; `end` if no whole frame fits. */
    fun findQuietPoint(
        samples: FloatArray,
        start: Int,
        end: Int,
    ): Int {
        val frameSize = 160
        var bestIndex = end
        var bestEnergy = Double.MAX_VALUE

        var frameStart = start.coerceAtLeast(0)
        val limit = end.coerceAtMost(samples.size)
        while (frameStart + frameSize <= limit) {
            var energy = 0.0
            for (i in frameStart until frameStart + frameSize) {
                // Squaring in Double keeps small Float samples from losing precision in the sum.
                energy += samples[i].toDouble() * samples[i]
            }
            // Strict comparison keeps the earliest frame on ties. Frames step from start, not from
            // zero: a frame at 1000 gives a cut at 1080.
            if (energy < bestEnergy) {
                bestEnergy = energy
                bestIndex = frameStart + frameSize / 2
            }
            frameStart += frameSize
        }
        return bestIndex
    }
}
