/*
 * Runs, as a JUnit test under Robolectric, the steps an app takes after recording a call. It
 * registers PhoneProvidersStub for the call log and contacts, grants read permissions and inserts
 * one call with its caller. It then resolves a label, stores it under the recording's name and
 * reads the stored map back. Last, it prints twelve normalized peaks of simulated two-voice PCM
 * before and after the leveler processes it in place.
 */
package com.caltetec.examples

import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.caltetec.dsp.DualVoiceLevelerDsp
import com.caltetec.recorder.ContactAndAudioHelper
import com.caltetec.stubs.PhoneProvidersStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Ejemplo, no prueba: lo que hace una app tras grabar una llamada. Corre bajo Robolectric con
 * PhoneProvidersStub en lugar de CallLog y Contactos:
 * mvn -q test -Dtest=RecorderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // One provider is created per authority, and each is kept so it can be shut down at the
        // end.
        val providers = listOf(CallLog.AUTHORITY, ContactsContract.AUTHORITY)
            .map { Robolectric.setupContentProvider(PhoneProvidersStub::class.java, it) }
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_CONTACTS)

        // Una llamada entrante de hace 2 minutos y el contacto que la hizo.
        val callStart = System.currentTimeMillis() - 120_000L
        // The 95-second call starts 120 s ago, so it ends 25 s before now; resolveCallContactName
        // is given only callStart.
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, "5512345678"); put(CallLog.Calls.DATE, callStart)
            put(CallLog.Calls.DURATION, 95); put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE)
        })
        // The contact's number is in international format while the call log holds ten bare
        // digits, so the label depends on the helper matching the two forms.
        context.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.DISPLAY_NAME, "Ana López"); put(Phone.NUMBER, "+52 55 1234 5678")
        })

        val label = ContactAndAudioHelper.resolveCallContactName(context, callStart)
        println("Etiqueta: $label")
        val recordingsDir = java.io.File(context.filesDir, "recordings")
        ContactAndAudioHelper.saveRecordingContactMeta(recordingsDir, "rec_$callStart", label)
        println("Etiquetas guardadas: " + ContactAndAudioHelper.loadRecordingContactMeta(recordingsDir))

        val dsp = DualVoiceLevelerDsp()
        val pcm = DualVoiceLevelerDsp.generateSimulatedDualVoicePcm()
        println("Picos antes:   " + dsp.extractNormalizedPeaks(pcm, 12))
        dsp.processPcm16InPlace(pcm)
        println("Picos después: " + dsp.extractNormalizedPeaks(pcm, 12))
        providers.forEach { it.shutdown() }
    }
}
