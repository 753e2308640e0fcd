/*
 * Exercises the call log and contacts lookups of ContactAndAudioHelper against PhoneProvidersStub.
 * Before each test it is registered fresh under both authorities with read permissions granted,
 * and it is shut down afterwards. Tests insert rows through the content resolver, then check which
 * call a recording's time window selects, how numbers in other formats reach a contact, and which
 * labels result. Times are millisecond offsets from the fixed instant t, while call durations are
 * in seconds.
 */
package com.caltetec.recorder

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.caltetec.stubs.PhoneProvidersStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallLogAndContactsTest {
    private val t = 1_700_000_000_000L
    private lateinit var context: Application
    private lateinit var providers: List<PhoneProvidersStub>

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        providers = listOf(CallLog.AUTHORITY, ContactsContract.AUTHORITY)
            .map { Robolectric.setupContentProvider(PhoneProvidersStub::class.java, it) }
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
    }

    @After
    fun tearDown() = providers.forEach { it.shutdown() }

    private fun call(number: String, cachedName: String?, dateMs: Long, durationSec: Long, type: Int = CallLog.Calls.INCOMING_TYPE) {
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, cachedName)
            put(CallLog.Calls.DATE, dateMs); put(CallLog.Calls.DURATION, durationSec); put(CallLog.Calls.TYPE, type)
        })
    }

    private fun contact(name: String, number: String?, normalized: String? = null) {
        context.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number); put(Phone.NORMALIZED_NUMBER, normalized)
        })
    }

    @Test
    fun findsRecentCallLogEntry() {
        call("5512345678", "Ana cel", t + 3000, 60, CallLog.Calls.OUTGOING_TYPE)
        // The outgoing call starts 3 s into the recording and, lasting 60 s, ends at t + 63000,
        // exactly when the recording does.
        val info = ContactAndAudioHelper.lookupRecentCallLogInfo(context, t, t + 63000, isOutgoing = true)
        assertEquals(ContactAndAudioHelper.RecentCallLogInfo(60, CallLog.Calls.OUTGOING_TYPE, "5512345678", "Ana cel", t + 3000), info)
    }

    @Test
    fun findsContactNameByNumber() {
        contact("Ana López", "+52 55 1234 5678")
        assertEquals("Ana López", ContactAndAudioHelper.lookupContactNameByNumber(context, "5512345678"))
    }

    @Test
    fun findsNumberByContactName() {
        contact("Ana López", "+52 55 1234 5678")
        assertEquals("+52 55 1234 5678", ContactAndAudioHelper.lookupPhoneNumberByContactName(context, " Ana López "))
    }

    @Test
    fun resolvesLabelFromCallLogAndContacts() {
        call("5512345678", "Ana cel", t + 40000, 30)
        call("5599999999", "Otro", t + 140000, 30)
        contact("Ana López", "+52 55 1234 5678")
        // The contact name replaces the cached name, and the call 40 s after t is chosen over the
        // one 140 s after.
        assertEquals("Ana López · 5512345678", ContactAndAudioHelper.resolveCallContactName(context, t))
    }

    @Test
    fun withoutPermissionLookupsGiveNull() {
        call("5512345678", "Ana cel", t, 60)
        contact("Ana López", "5512345678")
        // Rows are inserted while permissions are granted and denied only afterwards, so the nulls
        // are due to the denial alone and not to missing data.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        assertNull(ContactAndAudioHelper.lookupRecentCallLogInfo(context, t, t + 60000))
        assertNull(ContactAndAudioHelper.lookupContactNameByNumber(context, "5512345678"))
        assertNull(ContactAndAudioHelper.lookupPhoneNumberByContactName(context, "Ana López"))
    }

    @Test
    fun plausibilityWindowsForOutgoingAndIncoming() {
        call("5512345678", null, t + 13000, 60)
        // The call starts 13 s into the recording and ends with it at t + 73000; taken as outgoing
        // it is rejected, taken as incoming it is found.
        assertNull(ContactAndAudioHelper.lookupRecentCallLogInfo(context, t, t + 73000, isOutgoing = true))
        assertEquals(t + 13000, ContactAndAudioHelper.lookupRecentCallLogInfo(context, t, t + 73000)?.dateMs)
        // Entrante que solo coincide por el fin: vale a 20 s del fin, no a 30 s.
        val t2 = t + 1_000_000
        // This call starts 40 s into the recording and ends at t2 + 70000, so the recording ending
        // at t2 + 90000 is 20 s past it and the one ending at t2 + 100000 is 30 s past.
        call("5587654321", null, t2 + 40000, 30)
        assertEquals("5587654321", ContactAndAudioHelper.lookupRecentCallLogInfo(context, t2, t2 + 90000)?.number)
        assertNull(ContactAndAudioHelper.lookupRecentCallLogInfo(context, t2, t2 + 100000))
    }

    @Test
    fun closerOfStartAndEndWinsAndNewestOnTie() {
        call("1111111111", null, t + 1000, 100)
        call("2222222222", null, t + 14000, 46)
        // The first call is 1 s off at its start but ends 41 s after the recording; the second
        // ends exactly at t + 60000 and is the one expected.
        assertEquals("2222222222", ContactAndAudioHelper.lookupRecentCallLogInfo(context, t, t + 60000)?.number)
        call("3333333333", null, t - 100000, 0)
        call("4444444444", null, t - 104000, 0)
        // With zero durations and a recording at t − 102000, both calls are 2 s away, and the
        // newer one at t − 100000 must win.
        assertEquals("3333333333", ContactAndAudioHelper.lookupRecentCallLogInfo(context, t - 102000, t - 102000)?.number)
    }

    @Test
    fun numberInOtherFormsAndDigitTailScan() {
        // "01" de larga distancia: el número tal cual no coincide; sí una forma hecha con sus últimos 10 dígitos.
        contact("Ana López", "+52 55 1234 5678")
        assertEquals("Ana López", ContactAndAudioHelper.lookupContactNameByNumber(context, "01 55 1234 5678"))
        // PhoneLookup no encuentra nada: gana la cola de 10 dígitos; si no hay, la primera de 8.
        contact("Lucía", null, "+529987654321")
        contact("Luis", null, "+525587654321")
        // Lucía and Luis have only a normalized number. 5587654321 equals Luis's last 10 digits;
        // 3387654321 matches neither, so the 8-digit tail 87654321, shared by both, picks Lucía,
        // inserted first.
        assertEquals("Luis", ContactAndAudioHelper.lookupContactNameByNumber(context, "55 8765 4321"))
        assertEquals("Lucía", ContactAndAudioHelper.lookupContactNameByNumber(context, "33 8765 4321"))
        assertNull(ContactAndAudioHelper.lookupContactNameByNumber(context, "876543"))
    }

    @Test
    fun fallbacksAreSplitOrTakenAsName() {
        contact("Luis Pérez", "5587654321")
        contact("Mamá", "5511112222")
        // The fallback is split into a name and a number, and the number leads to Luis Pérez; a
        // fallback without a number is taken as a name, which leads to Mamá's number.
        assertEquals("Luis Pérez · 5587654321", ContactAndAudioHelper.resolveCallContactName(context, t, "Luis · 5587654321"))
        assertEquals("Mamá · 5511112222", ContactAndAudioHelper.resolveCallContactName(context, t, "Mamá"))
    }

    @Test
    fun nothingFoundGivesTimedFallback() {
        val label = ContactAndAudioHelper.resolveCallContactName(context, t, "Desconocido")
        // With no rows at all, the label must match Llamada followed by a parenthesized hh:mm time
        // and further text.
        assertTrue(label, Regex("""Llamada \(\d\d:\d\d .+\)""").matches(label))
    }
}
