/*
 * Stand-in for Android's CallLog and Contacts providers under Robolectric, which has neither;
 * used only by the tests and the example. Register it with
 * Robolectric.setupContentProvider(PhoneProvidersStub::class.java, CallLog.AUTHORITY) and the same
 * with ContactsContract.AUTHORITY. Rows are kept in an in-memory SQLite database.
 */
package com.caltetec.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class PhoneProvidersStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (${Calls.NUMBER} TEXT, ${Calls.CACHED_NAME} TEXT, ${Calls.DATE} INTEGER, ${Calls.DURATION} INTEGER, ${Calls.TYPE} INTEGER)")
        db.execSQL("CREATE TABLE phones (${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT, ${Phone.NORMALIZED_NUMBER} TEXT)")
        return true
    }

    // content://call_log/calls -> calls; content://com.android.contacts/data/phones -> phones.
    private fun table(uri: Uri) = if (uri.pathSegments.firstOrNull() == "calls") "calls" else "phones"

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments.firstOrNull() != "phone_lookup") {
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        }
        // phone_lookup/<number>: names of the rows whose number Android takes as the same one.
        val wanted = uri.lastPathSegment
        val out = MatrixCursor(arrayOf(PhoneLookup.DISPLAY_NAME))
        db.query("phones", arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null, null, null).use {
            while (it.moveToNext()) if (PhoneNumberUtils.compare(it.getString(1), wanted)) out.addRow(arrayOf(it.getString(0)))
        }
        return out
    }

    override fun shutdown() = db.close()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
