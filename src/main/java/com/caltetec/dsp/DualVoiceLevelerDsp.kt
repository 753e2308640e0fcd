/*
 * Conditions 16-bit PCM in place and summarizes it for display. processPcm16InPlace applies a
 * one-pole high-pass, measures RMS and peak per frame, estimates a noise floor from RMS
 * percentiles, gates and computes per-frame gains, smooths them twice, then applies them per
 * sample with ramps, a low-pass blend and soft clipping. Every working array is local to a call,
 * and the instance holds only coefficients, so calls share no state. extractNormalizedPeaks turns
 * a buffer into clamped bar heights, and the companion builds a synthetic signal that alternates
 * quiet and loud seconds.
 */
package com.caltetec.dsp

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Post-capture dual-voice conditioning:
 * HPF -> local speech analysis -> noise-floor-safe gain -> gentle smoothing -> normalized peak export.
 */
class DualVoiceLevelerDsp(
    private val sampleRateHz: Int = 16000,
    private val maxInterlocutorBoostDb: Double = 48.0,
    private val targetRmsDbfs: Double = -18.0,
) {
    /**
     * This is a one-pole 150 Hz high-pass; alpha is about 0.944 at 16000 Hz.
     */
    private val hpAlpha: Double = 1.0 / (1.0 + 2.0 * Math.PI * 150.0 / sampleRateHz)
    /**
     * One-pole low-pass coefficient dt/(dt+RC) for 3000 Hz; at 16000 Hz dt is 6.25e-5 and RC about
     * 5.3e-5, so alpha is about 0.541.
     */
    private val spkLpAlpha: Double = (1.0 / sampleRateHz) / ((1.0 / sampleRateHz) + (1.0 / (2.0 * Math.PI * 3000.0)))

    /**
     * With no speakerphone flags, only the stricter activity thresholds apply.
     */
    fun processPcm16InPlace(samples: ShortArray, length: Int = samples.size) {
        processPcm16InPlace(samples, length, null)
    }

    fun processPcm16InPlace(
        samples: ShortArray,
        length: Int = samples.size,
        speakerphoneFrameFlags: BooleanArray?,
    ) {
        // Clamps length to the array; an empty or non-positive length leaves samples untouched.
        val n = minOf(length, samples.size); if (n <= 0) return
        val hp = FloatArray(n); var hpIn0 = 0.0; var hpOut = 0.0
        // High-pass y = alpha*(yPrev + x - xPrev) on input scaled to [-1, 1); the filter state
        // restarts at zero on every call.
        for (i in 0 until n) { val x = samples[i] / 32768.0; hpOut = hpAlpha * (hpOut + x - hpIn0); hpIn0 = x; hp[i] = hpOut.toFloat() }
        // 30 ms frames, 480 samples at 16000 Hz; the last frame may be shorter.
        val frameN = maxOf(160, (sampleRateHz * 30) / 1000)
        val frameCount = maxOf(1, (n + frameN - 1) / frameN)
        val frameRms = DoubleArray(frameCount); val framePeak = DoubleArray(frameCount); val activeFrame = BooleanArray(frameCount)
        for (fi in 0 until frameCount) {
            val s = fi * frameN; val e = minOf(n, s + frameN); var sumSq = 0.0; var peak = 0.0
            for (i in s until e) { val v = hp[i].toDouble(); sumSq += v * v; val a = abs(v); if (a > peak) peak = a }
            val rms = sqrt(sumSq / maxOf(1, e - s)); frameRms[fi] = rms; framePeak[fi] = peak
            // Flags are stretched over the frames: frame fi reads index fi*size/frameCount, so
            // with 4 flags and 10 frames frame 7 reads index 2. An empty flag array counts as no
            // flag.
            val spkAssist = speakerphoneFrameFlags?.takeIf { it.isNotEmpty() }?.let { it[min(it.size - 1, ((fi.toLong() * it.size) / frameCount).toInt())] } ?: false
            activeFrame[fi] = rms >= 0.14 || peak >= 0.45 || (spkAssist && (rms >= 0.045 || peak >= 0.28))
        }
        // Indices for the 15th and 90th percentiles; with 10 frames they are 1 and 8.
        val sortedRms = frameRms.copyOf().apply { sort() }; val lowIdx = (0.15 * (frameCount - 1)).toInt().coerceIn(0, frameCount - 1); val highIdx = (0.90 * (frameCount - 1)).toInt().coerceIn(0, frameCount - 1)
        // Steady means the loud frames are barely above the quiet ones and all are low; a steady
        // capture keeps the gate shut and gets a flat 0.28 gain.
        val lowRms = sortedRms[lowIdx]; val highRms = sortedRms[highIdx]; val steady = highRms <= maxOf(1.45 * lowRms, 0.0005) && highRms < 0.0085
        val floorRms = if (steady) highRms.coerceIn(0.00004, 0.0085) else (lowRms * 1.5).coerceIn(0.00004, 0.0045)
        val gateRms = maxOf(2.2 * floorRms, 0.00025)
        val maxGainLinear = 10.0.pow(maxInterlocutorBoostDb / 20.0)
        // Noise is boosted to about 0.042 at most. The cap stays between 18x and the configured
        // maximum, where 48 dB is about 251x; a configured maximum below 18x is the cap itself.
        val maxGainForNoise = (0.042 / maxOf(floorRms, 0.00014)).coerceIn(minOf(18.0, maxGainLinear), maxGainLinear)
        val smoothedRms = DoubleArray(frameCount)
        // Averages energy over up to 4 frames each side; active frames use every neighbour,
        // inactive frames only inactive ones. The result is never below the frame's own RMS.
        for (fi in 0 until frameCount) { val s = maxOf(0, fi - 4); val e = minOf(frameCount - 1, fi + 4); var sum = 0.0; var count = 0; for (j in s..e) { if (activeFrame[fi] || !activeFrame[j]) { sum += frameRms[j] * frameRms[j]; count++ } }; smoothedRms[fi] = maxOf(frameRms[fi], if (count > 0) sqrt(sum / count) else frameRms[fi]) }
        // Gate opens above the noise gate and is held open for 20 further frames.
        val frameGate = BooleanArray(frameCount); var holdRemaining = 0
        // In a steady capture no frame passes, so every frame stays closed.
        for (fi in 0 until frameCount) { val pass = frameRms[fi] >= gateRms && !steady; if (pass) { frameGate[fi] = true; holdRemaining = 20 } else if (holdRemaining > 0) { holdRemaining--; frameGate[fi] = true } }
        // -18 dBFS gives a target of about 0.126; inactive frames aim about 20% lower.
        val targetRms = 10.0.pow(targetRmsDbfs / 20.0); val inactiveTarget = targetRms * 0.80
        val rawGain = DoubleArray(frameCount)
        for (fi in 0 until frameCount) {
            if (!frameGate[fi] || steady) { rawGain[fi] = 0.28; continue }
            val target = if (activeFrame[fi]) targetRms else inactiveTarget
            // For example, an active frame with a smoothed RMS of 0.02 gets about 6.3.
            var g = target / maxOf(smoothedRms[fi], 0.00022)
            // Keeps peak times gain at or below 0.72; a peak of 0.2 caps the gain at 3.6.
            if (framePeak[fi] > 0.000001) { val safePeakGain = 0.72 / framePeak[fi]; if (g > safePeakGain) g = safePeakGain }
            // With a noisy floor, any boost above 1 is scaled by how far the level clears the
            // gate, so a frame at or below the gate ends at gain 1.
            if (floorRms > 0.0005 && g > 1.0) g = 1.0 + (g - 1.0) * ((smoothedRms[fi] - gateRms) / maxOf(0.0015, gateRms)).coerceIn(0.0, 1.0)
            rawGain[fi] = g.coerceIn(0.08, maxGainForNoise)
        }
        val smooth5 = doubleArrayOf(0.12, 0.22, 0.32, 0.22, 0.12); val smooth5Local = DoubleArray(frameCount)
        // A 5-tap weighted blend over open neighbours, with edge indices clamped to the end frame.
        // Active frames take the lower of their own gain and the blend, so smoothing never raises
        // their gain. Inactive frames take the blend, capped so that peak times gain stays at or
        // below 0.76.
        for (fi in 0 until frameCount) { val base = rawGain[fi]; if (!frameGate[fi]) { smooth5Local[fi] = base; continue }; var wSum = 0.0; var vSum = 0.0; for (k in -2..2) { val j = (fi + k).coerceIn(0, frameCount - 1); if (frameGate[j]) { val w = smooth5[k + 2]; vSum += rawGain[j] * w; wSum += w } }; val blended = if (wSum > 0.0) vSum / wSum else base; smooth5Local[fi] = if (activeFrame[fi]) minOf(base, blended) else minOf(blended, if (framePeak[fi] > 0.000001) (0.76 / framePeak[fi]) else maxGainForNoise).coerceIn(0.08, maxGainForNoise) }
        val smooth3 = doubleArrayOf(0.25, 0.5, 0.25); val smoothedGain = DoubleArray(frameCount)
        // A second 3-tap pass under the same rules.
        for (fi in 0 until frameCount) { val base = smooth5Local[fi]; if (!frameGate[fi]) { smoothedGain[fi] = base; continue }; var wSum = 0.0; var vSum = 0.0; for (k in -1..1) { val j = (fi + k).coerceIn(0, frameCount - 1); if (frameGate[j]) { val w = smooth3[k + 1]; vSum += smooth5Local[j] * w; wSum += w } }; val blended = if (wSum > 0.0) vSum / wSum else base; smoothedGain[fi] = if (activeFrame[fi]) minOf(base, blended) else minOf(blended, if (framePeak[fi] > 0.000001) (0.76 / framePeak[fi]) else maxGainForNoise).coerceIn(0.08, maxGainForNoise) }
        // Ramp of 5 ms, 80 samples at 16000 Hz; lpY carries the low-pass state across frames.
        val rampN = maxOf(1, (sampleRateHz * 5) / 1000); var lpY = 0.0
        for (fi in 0 until frameCount) {
            val s = fi * frameN; val e = minOf(n, s + frameN); val frameLen = maxOf(1, e - s)
            val gateOpen = frameGate[fi]; val prevGateOpen = fi > 0 && frameGate[fi - 1]; val nextGateOpen = fi + 1 < frameCount && frameGate[fi + 1]; val rampOn = gateOpen && fi > 0 && !prevGateOpen
            // Within a frame the gain slides toward the next frame's gain. The last frame, and a
            // closed frame followed by an open one, stay flat.
            val target = smoothedGain[fi]; val endGain = if ((!gateOpen && nextGateOpen) || fi + 1 >= frameCount) target else smoothedGain[fi + 1]; val startBase = if (rampOn) smoothedGain[fi - 1] else target
            // The first frame of an open run fades from the previous frame's gain over the ramp,
            // then slides linearly over the remaining samples.
            val startRamp = if (rampOn) minOf(rampN, frameLen) else 0; val inc = (endGain - target) / maxOf(1, frameLen - startRamp); var g = target; val spkFrame = activeFrame[fi]
            // Active frames mix 45% direct with 55% low-passed signal. Levels above 0.78 bend
            // toward 0.94, so 1.0 becomes about 0.921.
            for (i in s until e) { val gain: Double; if ((i - s) < startRamp) gain = startBase + ((i - s + 1).toDouble() / startRamp) * (target - startBase) else { gain = g; g += inc }; val x = hp[i].toDouble(); lpY += spkLpAlpha * (x - lpY); val blendEq = if (spkFrame) (0.45 * x + 0.55 * lpY) else x; var y = blendEq * gain; val absY = abs(y); if (absY > 0.78) { val sign = if (y >= 0) 1.0 else -1.0; y = sign * (0.78 + 0.16 * tanh((absY - 0.78) / 0.16)) }; samples[i] = (y * 32767.0).toInt().coerceIn(-32768, 32767).toShort() }
        }
    }

    fun extractNormalizedPeaks(samples: ShortArray, barCount: Int = 44): List<Float> {
        // Empty input gives barCount bars of 0.35, and a non-positive barCount gives a single 0.35
        // bar.
        if (samples.isEmpty() || barCount <= 0) return List(barCount.coerceAtLeast(1)) { 0.35f }
        // The chunk size is rounded down, so leftover tail samples are not measured. With fewer
        // samples than bars, each chunk is 1 sample and the later bars get 0.25.
        val chunk = maxOf(1, samples.size / barCount); val out = ArrayList<Float>(barCount)
        // Each bar is the chunk's RMS times 3.2, clamped to 0.18–0.95.
        for (bar in 0 until barCount) { val start = bar * chunk; val endExclusive = minOf(samples.size, start + chunk); if (start >= endExclusive) { out += 0.25f; continue }; var sumSq = 0.0; for (i in start until endExclusive) { val v = samples[i] / 32768.0; sumSq += v * v }; val rms = sqrt(sumSq / (endExclusive - start)); out += (rms * 3.2).toFloat().coerceIn(0.18f, 0.95f) }
        return out
    }

    companion object {
        /**
         * Even-numbered seconds use level 0.05 and odd ones 0.68, under a 3 Hz envelope between
         * 0.2 and 1.0, over three tones whose weights add up to 1.0.
         */
        fun generateSimulatedDualVoicePcm(sampleRateHz: Int = 16000, durationSeconds: Int = 6): ShortArray { val totalSamples = sampleRateHz * durationSeconds; val out = ShortArray(totalSamples); for (i in 0 until totalSamples) { val t = i.toDouble() / sampleRateHz; val speakerOn = (i / sampleRateHz) % 2 == 0; val slowEnv = 0.6 + 0.4 * sin(2.0 * Math.PI * 3.0 * t); val level = if (speakerOn) 0.05 else 0.68; val layering = sin(2.0 * Math.PI * 420.0 * t) * 0.6 + sin(2.0 * Math.PI * 880.0 * t) * 0.3 + cos(2.0 * Math.PI * 1320.0 * t) * 0.10; out[i] = (level * slowEnv * layering * 32767.0).toInt().coerceIn(-32768, 32767).toShort() }; return out }
    }
}
