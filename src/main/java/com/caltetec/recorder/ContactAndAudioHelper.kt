/*
 * Turns raw call data into a display label and handles a few playback chores. It strips
 * placeholder text, matches a recording's time window against the call log, maps numbers to
 * contact names and back, and formats "name · number". resolveCallContactName chains these steps:
 * it cleans its fallbacks, fills any gaps from the nearest call-log row, lets Contacts override
 * the name, then looks up a missing number by name. Separately, it stores per-recording labels in
 * a JSON file and sets audio routing and volume before playback. Lookups return null or are
 * skipped when permission is missing, and caught exceptions become null, empty or unchanged
 * results.
 */
package com.caltetec.recorder

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Utilidades compartidas: nombre/número, prioridad resolveCallContactName, metadatos, audio, CallLog reciente. */
object ContactAndAudioHelper {

    // === Detección de labels genéricos ===

    /** True si el string parece un nombre genérico de llamada ("Llamada", "Desconocido", "Privado", etc.) que no aporta identidad real. */
    fun isGenericCallLabel(label: String?): Boolean {
        // Null or blank input counts as generic, so callers treat a missing value and a
        // placeholder the same way.
        if (label.isNullOrBlank()) return true
        val s = label.trim().lowercase()
        // Matching runs on trimmed, lowercased text. The "llamada" prefix also catches this
        // object's own "Llamada (hh:mm a)" fallback, so that label is never reused as a real name.
        return s.startsWith("llamada") ||
            s == "desconocido" || s == "unknown" ||
            s == "private" || s == "privado" || s == "sin número" ||
            s == "numero privado" || s == "número privado" ||
            s == "más" || s == "mas" || s == "opciones" ||
            s == "notas" || s == "ocultar" ||
            s == "ciudad de méxico" || s == "ciudad de mexico" ||
            s == "estado de méxico" || s == "estado de mexico"
    }

    /**
     * Each side is trimmed and dropped if generic. The result is empty only when both sides drop
     * out.
     */
    fun formatContactAndNumber(name: String?, number: String?): String {
        val cleanName = name?.trim()?.takeIf { !isGenericCallLabel(it) }.orEmpty()
        val cleanNumber = number?.trim()?.takeIf { !isGenericCallLabel(it) }.orEmpty()
        if (cleanName.isEmpty() && cleanNumber.isEmpty()) return ""
        if (cleanName.isEmpty()) return cleanNumber
        if (cleanNumber.isEmpty()) return cleanName
        // Si el nombre ya contiene el número o coinciden los últimos 8 dígitos, mostrar solo el nombre.
        val nameDigits = cleanName.filter { it.isDigit() }
        val numDigits = cleanNumber.filter { it.isDigit() }
        // Example: name "Juan 55 1234 5678" and number "+52 55 1234 5678" give numDigits
        // "525512345678", whose last 8 digits "12345678" appear in the name digits, so only the
        // name is returned. With exactly 7 digits, takeLast(8) returns all 7.
        if (cleanName.equals(cleanNumber, ignoreCase = true) ||
            cleanName.contains(cleanNumber) ||
            (numDigits.length >= 7 && nameDigits.contains(numDigits.takeLast(8)))
        ) {
            return cleanName
        }
        // resolveCallContactName splits a fallback on this same middle dot.
        return "$cleanName · $cleanNumber"
    }

    // === CallLog reciente ===

    data class RecentCallLogInfo(
        val durationSec: Long,
        val callType: Int,
        val number: String,
        val cachedName: String,
        val dateMs: Long = 0L
    )

    /**
     * Busca en CallLog la llamada que mejor coincide con el intervalo de la grabación.
     */
    fun lookupRecentCallLogInfo(
        context: Context,
        offhookTimestampMs: Long,
        callEndTimestampMs: Long = System.currentTimeMillis(),
        isOutgoing: Boolean = false
    ): RecentCallLogInfo? {
        if (!hasPermission(context, Manifest.permission.READ_CALL_LOG)) return null
        return try {
            // Tolerancia de arranque: OFFHOOK puede ir unos segundos antes de date en CallLog.
            val startToleranceMs = if (isOutgoing) 10000L else 75000L
            // Margen tras el fin de la llamada.
            val endToleranceMs = 20000L
            // Example: offhook at 100000 ms and call end at 200000 ms search from 90000 ms for
            // outgoing calls, or from 25000 ms for incoming ones, up to 220000 ms.
            val fromMs = offhookTimestampMs - startToleranceMs
            val toMs = callEndTimestampMs + endToleranceMs
            val projection = arrayOf(
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE
            )
            // A null cursor makes the whole result null. use closes the cursor even when the loop
            // throws.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
                arrayOf(fromMs.toString(), toMs.toString()),
                "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                var bestScore = Long.MAX_VALUE
                var bestResult: RecentCallLogInfo? = null
                while (cursor.moveToNext()) {
                    // DURATION is in seconds; negative values are clamped to 0 before they are
                    // scaled by 1000 below.
                    val duration = cursor.getLong(0).coerceAtLeast(0L)
                    val callType = cursor.getInt(1)
                    val number = cursor.getString(2)?.trim().orEmpty()
                    val cachedName = cursor.getString(3)?.trim().orEmpty()
                    val dateMs = cursor.getLong(4)
                    // startScore measures how far the log's start is from OFFHOOK. endScore
                    // compares date plus duration with the given end time.
                    val startScore = kotlin.math.abs(dateMs - offhookTimestampMs)
                    val endScore = kotlin.math.abs((dateMs + duration * 1000L) - callEndTimestampMs)
                    // Example of an incoming call: a row dated 40 s after OFFHOOK, lasting 60 s,
                    // with the call ending 100 s after OFFHOOK, fails the start test (40000 ms)
                    // but passes the end test (0 ms).
                    val plausibleMatch = if (isOutgoing) {
                        startScore <= 12000L
                    } else {
                        // Para entrantes: el OFFHOOK suele ir poco antes del date del CallLog.
                        // Si no está cerca del arranque ni del fin, casi seguro es otra llamada.
                        startScore <= 15000L || endScore <= 25000L
                    }
                    if (!plausibleMatch) continue
                    // The strict "<" keeps the first row on a tie; with DATE DESC ordering, that
                    // is the newer call.
                    val score = minOf(startScore, endScore)
                    if (score < bestScore) {
                        bestScore = score
                        bestResult = RecentCallLogInfo(duration, callType, number, cachedName, dateMs)
                    }
                }
                bestResult
            }
        } catch (e: Exception) {
            // A query failure is reported as null, the same as finding no match.
            null
        }
    }

    // === Contactos ===

    fun hasPermission(context: Context, perm: String): Boolean =
        context.checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Resuelve teléfono -> nombre de contacto. */
    fun lookupContactNameByNumber(context: Context, phoneNumber: String?): String? {
        if (phoneNumber.isNullOrBlank()) return null
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) return null
        val raw = phoneNumber.trim()
        if (raw.isEmpty() || isGenericCallLabel(raw)) return null

        val digits = raw.filter { it.isDigit() }
        // The linked set keeps insertion order and drops duplicates. "+52 1 55 1234 5678" yields,
        // in order: the raw text, "5215512345678", "5512345678", "+525512345678" and
        // "+5215512345678".
        val candidates = linkedSetOf<String>()
        candidates.add(raw)
        if (digits.isNotEmpty()) candidates.add(digits)
        if (digits.length >= 10) {
            val last10 = digits.takeLast(10)
            candidates.add(last10)
            candidates.add("+52$last10")
            candidates.add("+521$last10")
        }

        // The first candidate whose PhoneLookup row has a non-generic name wins. A failing query
        // only skips that candidate.
        for (candidate in candidates) {
            val name = try {
                context.contentResolver.query(
                    android.net.Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        android.net.Uri.encode(candidate)
                    ),
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf { it.isNotBlank() && !isGenericCallLabel(it) } else null
                }
            } catch (_: Exception) { null }
            if (name != null) return name
        }

        // The fallback scans every phone row in Contacts and needs at least 7 digits to compare
        // tails.
        if (digits.length < 7) return null
        // The exact target uses the last 10 digits; the loose target uses the last 8, as a weaker
        // match.
        val targetExact = if (digits.length >= 10) digits.takeLast(10) else digits
        val targetLoose = if (digits.length >= 8) digits.takeLast(8) else digits
        var bestLoose: String? = null
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)?.trim().orEmpty()
                    if (name.isEmpty() || isGenericCallLabel(name)) continue
                    val num = cursor.getString(1)?.trim().orEmpty()
                    val norm = cursor.getString(2)?.trim().orEmpty()
                    val numDigits = num.filter { it.isDigit() }
                    val normDigits = norm.filter { it.isDigit() }
                    // An exact-tail match returns at once. Only the first loose match is kept, in
                    // case no exact match appears later in the scan.
                    if (matchesDigitTail(numDigits, targetExact) || matchesDigitTail(normDigits, targetExact)) {
                        return name
                    }
                    if (bestLoose == null && (matchesDigitTail(numDigits, targetLoose) || matchesDigitTail(normDigits, targetLoose))) {
                        bestLoose = name
                    }
                }
            }
        } catch (_: Exception) {}
        return bestLoose?.takeIf { it.isNotBlank() }
    }

    /**
     * Two digit strings match when either one ends with the other and both have at least 7 digits.
     * For example, "525512345678" matches the target "5512345678", and the target "5512345678"
     * also matches a stored "12345678".
     */
    private fun matchesDigitTail(contactDigits: String, targetTail: String): Boolean {
        if (contactDigits.length < 7 || targetTail.length < 7) return false
        return contactDigits.endsWith(targetTail) || targetTail.endsWith(contactDigits)
    }

    /** Busca el número de un contacto por nombre (primer resultado). */
    fun lookupPhoneNumberByContactName(context: Context, contactName: String?): String? {
        // The DISPLAY_NAME comparison is an exact equality on the trimmed name. With no sort
        // order, "first" means whichever row the provider returns first.
        if (contactName.isNullOrBlank() || isGenericCallLabel(contactName)) return null
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) return null
        val name = contactName.trim()
        return try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?",
                arrayOf(name),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf { it.isNotBlank() } else null
            }
        } catch (_: Exception) { null }
    }

    // === Resolución de nombre ===

    /**
     * Resuelve el texto "Nombre · Número" de una llamada a partir del fallback recibido,
     * la entrada de CallLog más cercana al timestamp y Contactos.
     * Si no se obtiene nada, devuelve "Llamada (hora)".
     */
    fun resolveCallContactName(
        context: Context,
        callTimestampMs: Long,
        fallbackNumber: String? = null,
        fallbackName: String? = null
    ): String {
        // Both fallbacks are trimmed and cleared when generic before any lookup runs.
        var number = fallbackNumber?.trim()?.takeIf { !isGenericCallLabel(it) }.orEmpty()
        var name = fallbackName?.trim()?.takeIf { !isGenericCallLabel(it) }.orEmpty()

        // Separar un fallback en formato "Nombre · Número"
        if (number.contains("·")) {
            // "Ana · 5512345678" yields the name "Ana" (used only if no name was given) and the
            // number "5512345678". Any pieces after the second are ignored.
            val parts = number.split("·").map { it.trim() }
            if (parts.size >= 2) {
                if (name.isEmpty()) name = parts[0]
                number = parts[1]
            }
        }

        // Un "número" con pocos dígitos y con letras se trata como nombre.
        if (number.isNotEmpty() && number.count { it.isDigit() } < 7 && number.any { it.isLetter() }) {
            // For example, a number value of "Ana" (letters and fewer than 7 digits) moves into
            // name and leaves the number empty.
            if (name.isEmpty()) name = number
            number = ""
        }

        // Buscar en CallLog por timestamp cercano (para número de fallback).
        if (hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
            try {
                // Unlike lookupRecentCallLogInfo, this pass has no plausibility filter. It takes
                // the row whose start or end is nearest the single timestamp within ±150 s.
                val fromMs = callTimestampMs - 150000L  // ±150s de tolerancia
                val toMs = callTimestampMs + 150000L
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
                    arrayOf(fromMs.toString(), toMs.toString()),
                    "${CallLog.Calls.DATE} DESC"
                )?.use { cursor ->
                    var bestNumber = ""
                    var bestName = ""
                    var bestScore = Long.MAX_VALUE
                    while (cursor.moveToNext()) {
                        val callNumber = cursor.getString(0)?.trim().orEmpty()
                        val cachedName = cursor.getString(1)?.trim().orEmpty()
                        val dateMs = cursor.getLong(2)
                        val durSec = cursor.getLong(3).coerceAtLeast(0L)
                        // Distancia mínima del timestamp al inicio o al fin de la llamada
                        val startDiff = kotlin.math.abs(dateMs - callTimestampMs)
                        val endDiff = kotlin.math.abs((dateMs + durSec * 1000L) - callTimestampMs)
                        val score = minOf(startDiff, endDiff)
                        if (score < bestScore) {
                            bestScore = score
                            bestNumber = callNumber
                            bestName = cachedName
                        }
                    }
                    // Call-log values only fill empty fields and never replace values taken from
                    // the fallbacks.
                    if (number.isEmpty() && bestNumber.isNotEmpty()) {
                        number = bestNumber
                    }
                    if (name.isEmpty() && bestName.isNotEmpty()) {
                        name = bestName
                    }
                }
            } catch (_: Exception) {}
        }

        // A name found in Contacts overrides both the fallback name and the call log's cached
        // name.
        if (number.isNotEmpty()) {
            val contactName = lookupContactNameByNumber(context, number)
            if (!contactName.isNullOrBlank()) {
                name = contactName
            }
        }

        // Si tenemos nombre pero no número, buscar el número en Contactos por nombre
        if (name.isNotEmpty() && number.isEmpty()) {
            val lookupNumber = lookupPhoneNumberByContactName(context, name)
            if (!lookupNumber.isNullOrBlank()) {
                number = lookupNumber
            }
        }

        // This is empty only when both name and number ended up empty or generic.
        val result = formatContactAndNumber(name, number)
        if (result.isNotEmpty()) return result

        // The time uses a 12-hour format in the es-MX locale. Because the label starts with
        // "Llamada", isGenericCallLabel rejects it if it is passed back in.
        return "Llamada (" + SimpleDateFormat("hh:mm a", Locale("es", "MX")).format(Date(callTimestampMs)) + ")"
    }

    // === Metadatos de grabación guardados ===
    // Guarda el contacto resuelto por fileId en recordings_meta.json.

    private fun getMetaFile(recordingsDir: java.io.File): java.io.File {
        // mkdirs makes sure the directory exists; the JSON file itself is created only on the
        // first save.
        recordingsDir.mkdirs()
        return java.io.File(recordingsDir, "recordings_meta.json")
    }

    /**
     * Each save reads the whole file, sets one key and rewrites it. The same fileId replaces its
     * old label. Content that cannot be parsed is replaced by a new object that holds only this
     * entry.
     */
    fun saveRecordingContactMeta(recordingsDir: java.io.File, fileId: String, contactLabel: String) {
        try {
            val metaFile = getMetaFile(recordingsDir)
            val json = if (metaFile.exists()) {
                try { org.json.JSONObject(metaFile.readText()) } catch (_: Exception) { org.json.JSONObject() }
            } else org.json.JSONObject()
            json.put(fileId, contactLabel)
            metaFile.writeText(json.toString())
        } catch (_: Exception) {}
    }

    /**
     * Blank values are skipped, and non-string values are converted by optString. If parsing
     * fails, the map comes back empty.
     */
    fun loadRecordingContactMeta(recordingsDir: java.io.File): Map<String, String> {
        val result = HashMap<String, String>()
        try {
            val metaFile = getMetaFile(recordingsDir)
            if (metaFile.exists()) {
                val json = org.json.JSONObject(metaFile.readText())
                json.keys().forEach { key ->
                    val value = json.optString(key, "")
                    if (value.isNotBlank()) result[key] = value
                }
            }
        } catch (_: Exception) {}
        return result
    }

    // === Audio ===

    fun isHeadsetOutputConnected(am: AudioManager): Boolean {
        return try {
            // The BLE headset and speaker types are checked only on API 31 and above. Any other
            // output type, such as the built-in speaker, does not count.
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                val type = it.type
                type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER))
            }
        } catch (_: Exception) { false }
    }

    /**
     * Sets the mode to normal, turns the speakerphone on only when no headset-type output is
     * present, and raises quiet music volume. Example: with max 15, the threshold is 7 (7.5
     * truncated), so a current volume of 6 is set to 12 (12.75 truncated). Flag 0 means no volume
     * UI is shown.
     */
    fun prepareAudioForPlayback(am: AudioManager) {
        try {
            am.mode = AudioManager.MODE_NORMAL
            if (!isHeadsetOutputConnected(am)) {
                am.isSpeakerphoneOn = true
            } else {
                am.isSpeakerphoneOn = false
            }
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (max > 0 && current < (max * 0.50).toInt()) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (max * 0.85).toInt().coerceAtLeast(1), 0)
            }
        } catch (_: Exception) {}
    }
}
