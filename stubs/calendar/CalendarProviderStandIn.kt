// Stand-in for the device's calendar provider (authority CalendarContract.AUTHORITY), which
// Robolectric lacks. It keeps the calendars and events tables in SQLite, answers queries by their
// selection and arguments, inserts rows returning their uri with the new id, deletes by id.
// The device's part (a "com.google" calendar with contributor access) is added by whoever
// registers it: Robolectric.setupContentProvider(CalendarProviderStandIn::class.java,
// CalendarContract.AUTHORITY), then insert a row into CalendarContract.Calendars.CONTENT_URI.
package de.garvivo.mem

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class CalendarProviderStandIn : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "calendar-stand-in.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, ${Calendars.ACCOUNT_TYPE} TEXT, " +
                        "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.VISIBLE} INTEGER DEFAULT 1)"
                )
                db.execSQL(
                    "CREATE TABLE events (_id INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, " +
                        "${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                        "${Events.EVENT_TIMEZONE} TEXT, ${Events.RRULE} TEXT, ${Events.DURATION} TEXT)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /** "calendars" or "events", from content://com.android.calendar/<table>[/<id>]. */
    private fun table(uri: Uri) = uri.pathSegments.first()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        helper.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, helper.writableDatabase.insertOrThrow(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        helper.writableDatabase.delete(table(uri), "_id=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
