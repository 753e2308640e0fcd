/*
 * Checks which labels ContactAndAudioHelper treats as generic, how it joins a name and a number,
 * and how labels persist in recordings_meta.json inside a temporary folder. It also checks how
 * playback routing and volume are set. No providers are registered and no permissions are granted
 * here. audioWithOutputs gives each audio test an AudioManager that reports just the listed output
 * types.
 */
package com.caltetec.recorder

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ContactAndAudioHelperTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun genericLabelsIncludePlaceholdersAndOwnFallback() {
        val ownFallback = ContactAndAudioHelper.resolveCallContactName(context, 1_700_000_000_000L)
        // Placeholders, blank text, a city name and the label resolveCallContactName returns here
        // all count as generic; a real name and a bare number do not.
        for (label in listOf(null, "  ", "Desconocido", " PRIVADO ", "Número privado", "Opciones", "Ciudad de México", ownFallback)) {
            assertTrue("$label", ContactAndAudioHelper.isGenericCallLabel(label))
        }
        assertFalse(ContactAndAudioHelper.isGenericCallLabel("Ana López"))
        assertFalse(ContactAndAudioHelper.isGenericCallLabel("5512345678"))
    }

    @Test
    fun formatsNameAndNumber() {
        assertEquals("Ana · 5512345678", ContactAndAudioHelper.formatContactAndNumber(" Ana ", "5512345678"))
        assertEquals("Buzón *86", ContactAndAudioHelper.formatContactAndNumber("Buzón *86", "*86"))
        // No number is appended when the name already shows it, as *86 or as 1234-5678. A generic
        // name yields the number alone, a blank number yields the name alone, and both generic
        // yield an empty string.
        assertEquals("Ana (1234-5678)", ContactAndAudioHelper.formatContactAndNumber("Ana (1234-5678)", "+52 55 1234 5678"))
        assertEquals("5512345678", ContactAndAudioHelper.formatContactAndNumber("Desconocido", "5512345678"))
        assertEquals("Ana", ContactAndAudioHelper.formatContactAndNumber("Ana", " "))
        assertEquals("", ContactAndAudioHelper.formatContactAndNumber(null, "Privado"))
    }

    @Test
    fun savesAndLoadsRecordingLabels() {
        val dir = java.io.File(tmp.root, "recordings")
        ContactAndAudioHelper.saveRecordingContactMeta(dir, "rec1", "Ana")
        ContactAndAudioHelper.saveRecordingContactMeta(dir, "rec2", "Luis · 5587654321")
        ContactAndAudioHelper.saveRecordingContactMeta(dir, "rec1", "Ana López")
        ContactAndAudioHelper.saveRecordingContactMeta(dir, "rec3", " ")
        // Saving rec1 again replaces its label, and the blank label is not stored.
        assertEquals(mapOf("rec1" to "Ana López", "rec2" to "Luis · 5587654321"), ContactAndAudioHelper.loadRecordingContactMeta(dir))
    }

    @Test
    fun unreadableMetaIsReplacedAtNextSave() {
        val dir = tmp.newFolder("recordings")
        java.io.File(dir, "recordings_meta.json").writeText("{no es json")
        // Unparseable contents load as an empty map, and the next save rewrites the file with only
        // the new entry.
        assertEquals(emptyMap<String, String>(), ContactAndAudioHelper.loadRecordingContactMeta(dir))
        ContactAndAudioHelper.saveRecordingContactMeta(dir, "rec9", "Mamá")
        assertEquals(mapOf("rec9" to "Mamá"), ContactAndAudioHelper.loadRecordingContactMeta(dir))
    }

    private fun audioWithOutputs(vararg types: Int): AudioManager {
        val am = context.getSystemService(AudioManager::class.java)!!
        shadowOf(am).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        return am
    }

    @Test
    fun headsetDetectionByOutputType() {
        assertFalse(ContactAndAudioHelper.isHeadsetOutputConnected(audioWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        // A wired headset counts even alongside the built-in speaker, and Bluetooth A2DP and BLE
        // headsets count too.
        assertTrue(ContactAndAudioHelper.isHeadsetOutputConnected(audioWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET)))
        assertTrue(ContactAndAudioHelper.isHeadsetOutputConnected(audioWithOutputs(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)))
        assertTrue(ContactAndAudioHelper.isHeadsetOutputConnected(audioWithOutputs(AudioDeviceInfo.TYPE_BLE_HEADSET)))
    }

    @Test
    fun playbackUsesSpeakerWithoutHeadsetAndRaisesLowVolume() {
        val am = audioWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        shadowOf(am).setStreamMaxVolume(20)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        ContactAndAudioHelper.prepareAudioForPlayback(am)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertTrue(am.isSpeakerphoneOn)
        // With only the speaker, communication mode is reset to normal and the speaker turned on,
        // and a volume of 9 out of 20 is raised to 17.
        assertEquals(17, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun playbackStaysOnHeadsetAndKeepsHalfVolume() {
        val am = audioWithOutputs(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        am.isSpeakerphoneOn = true
        shadowOf(am).setStreamMaxVolume(20)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        ContactAndAudioHelper.prepareAudioForPlayback(am)
        assertFalse(am.isSpeakerphoneOn)
        // With wired headphones the speaker is turned off, and half volume, 10 of 20, is left as
        // it is.
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
