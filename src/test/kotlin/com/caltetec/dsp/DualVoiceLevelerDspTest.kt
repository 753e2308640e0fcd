/*
 * Checks the leveler on synthetic 16-bit PCM: quiet seconds are raised and loud ones lowered, a
 * steady tone reaches the target RMS, and noise is turned down. A local RMS helper, normalized to
 * full scale and limited to a sample range, measures the level tests; secondRms takes one-second
 * windows at 16 kHz. The peak test pins the bar values of extractNormalizedPeaks, including its
 * fixed fallbacks.
 */
package com.caltetec.dsp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

class DualVoiceLevelerDspTest {
    private val rate = 16000

    private fun rms(a: ShortArray, from: Int = 0, to: Int = a.size): Double {
        var sum = 0.0
        for (i in from until to) { val v = a[i] / 32768.0; sum += v * v }
        return sqrt(sum / (to - from))
    }

    private fun secondRms(a: ShortArray, second: Int) = rms(a, second * rate, (second + 1) * rate)

    @Test
    fun levelsSimulatedCallQuietUpLoudDownBelowKnee() {
        val input = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm()
        input[479] = 16384 // un clic al final de la primera trama, que la ganancia lleva al knee
        val out = input.copyOf()
        DualVoiceLevelerDsp().processPcm16InPlace(out)
        for (second in 0 until 6) {
            // Even seconds carry the quiet voice and odd seconds the loud one (see the last test),
            // so output RMS must more than double on even seconds and drop on odd ones.
            if (second % 2 == 0) assertTrue("second $second", secondRms(out, second) > 2 * secondRms(input, second))
            else assertTrue("second $second", secondRms(out, second) < secondRms(input, second))
        }
        assertTrue(out.all { abs(it.toInt()) < 0.94 * 32768 })
        // The click at 16384, half of full scale, must end above 90% of full scale while no sample
        // reaches 94%.
        assertTrue(abs(out[479].toInt()) > 0.9 * 32768)
    }

    @Test
    fun steadySpeechLevelToneLandsOnTargetRms() {
        val tone = ShortArray(rate) { (0.28 * sin(2.0 * Math.PI * 440.0 * it / rate) * 32767).toInt().toShort() }
        DualVoiceLevelerDsp(targetRmsDbfs = -18.0).processPcm16InPlace(tone)
        val target = Math.pow(10.0, -18.0 / 20.0)
        // The tone's RMS is 0.28/√2 ≈ 0.198, about −14 dBFS, and must land near 10^(−18/20) ≈
        // 0.126 within 12%; only the second half is measured, after the gain has had time to move.
        assertEquals(target, rms(tone, rate / 2, rate), target * 0.12)
    }

    @Test
    fun maxBoostBelow25DbStillLevelsAndCapsTheBoost() {
        val input = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm()
        val out = input.copyOf()
        DualVoiceLevelerDsp(maxInterlocutorBoostDb = 12.0).processPcm16InPlace(out)
        val ratio = secondRms(out, 0) / secondRms(input, 0)
        // A 12 dB cap allows at most 10^(12/20) ≈ 3.98 times the RMS, and the quiet first second
        // must still gain more than 1.5 times.
        assertTrue("ratio $ratio", ratio > 1.5 && ratio < Math.pow(10.0, 12.0 / 20.0))
    }

    @Test
    fun zeroLengthLeavesSamplesUntouched() {
        val input = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm(durationSeconds = 1)
        val out = input.copyOf()
        DualVoiceLevelerDsp().processPcm16InPlace(out, 0)
        assertArrayEquals(input, out)
    }

    @Test
    fun steadyNoiseFloorIsTurnedDownNeverBoosted() {
        val random = java.util.Random(7)
        val noise = ShortArray(2 * rate) { ((random.nextDouble() * 2 - 1) * 0.006 * 32767).toInt().toShort() }
        val out = noise.copyOf()
        DualVoiceLevelerDsp().processPcm16InPlace(out)
        // Uniform noise within ±0.6% of full scale has an RMS near 0.006/√3 ≈ 0.0035, and the
        // fixed seed keeps it repeatable; the output must fall below 30% of that.
        assertTrue(rms(out) < 0.3 * rms(noise))
    }

    @Test
    fun speakerphoneFlagsMarkMoreFramesActive() {
        val input = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm()
        val plain = input.copyOf().also { DualVoiceLevelerDsp().processPcm16InPlace(it, it.size, null) }
        val noFlags = input.copyOf().also { DualVoiceLevelerDsp().processPcm16InPlace(it, it.size, BooleanArray(0)) }
        val flagged = input.copyOf().also { DualVoiceLevelerDsp().processPcm16InPlace(it, it.size, BooleanArray(12) { true }) }
        // A null array and an empty one must give identical output, while twelve true flags must
        // change it.
        assertArrayEquals(plain, noFlags)
        assertFalse(plain.contentEquals(flagged))
    }

    @Test
    fun peaksAreClampedAndFallBackForEmptyOrShortInput() {
        val dsp = DualVoiceLevelerDsp()
        val half = ShortArray(100) { if (it < 50) 0 else 32767 }
        // Over 100 samples in 4 bars, the two silent bars are raised to 0.18 and the two
        // full-scale bars held at 0.95; empty input gives 44 bars of 0.35, and a count of 0 gives
        // one.
        assertEquals(listOf(0.18f, 0.18f, 0.95f, 0.95f), dsp.extractNormalizedPeaks(half, 4))
        assertEquals(List(44) { 0.35f }, dsp.extractNormalizedPeaks(ShortArray(0)))
        assertEquals(listOf(0.35f), dsp.extractNormalizedPeaks(half, 0))
        val bars = dsp.extractNormalizedPeaks(ShortArray(3) { 16384 }, 5)
        assertEquals(listOf(0.95f, 0.95f, 0.95f, 0.25f, 0.25f), bars)
    }

    @Test
    fun simulatedPcmHasQuietEvenAndLoudOddSeconds() {
        val pcm = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm(8000, 4)
        assertEquals(8000 * 4, pcm.size)
        fun peak(second: Int) = (second * 8000 until (second + 1) * 8000).maxOf { abs(pcm[it].toInt()) }
        assertTrue(peak(0) <= 0.05 * 32767 && peak(2) <= 0.05 * 32767)
        assertTrue(peak(1) > 0.5 * 32767 && peak(3) > 0.5 * 32767)
    }
}
