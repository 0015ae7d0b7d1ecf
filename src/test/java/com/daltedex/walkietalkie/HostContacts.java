/*
 * Provides an in-memory SQLite address book under the contacts authority for Robolectric tests.
 * onCreate builds two tables, raw_contacts and data, and two views: contacts and data_v. Both
 * views take display_name from the raw contact's structured-name row. Reads are routed by the
 * URI's first path segment, while writes drop the "_v" suffix so they reach the base tables. add
 * builds a raw contact with a name row and a phone row, and every insert notifies observers of the
 * contacts URI. idle advances the main looper while real time passes.
 */
package com.daltedex.walkietalkie;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * The phone's address book (the system contacts provider, authority com.android.contacts) for tests:
 * raw contacts and their data rows in SQLite; contacts and data are read through views.
 */
public class HostContacts extends ContentProvider {
    /**
     * The %s is filled with the column that names the raw contact. The subquery yields the name
     * row's data1, or data2 when data1 is null.
     */
    private static final String NAME = "(SELECT coalesce(n.data1, n.data2) FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
    /**
     * Set in onCreate; SQLiteDatabase.create(null) is in memory, so each provider instance starts
     * empty.
     */
    private SQLiteDatabase mDb;

    public static HostContacts install() {
        // Registers this class for the contacts authority, so resolver calls to that authority
        // reach the returned instance.
        return Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** Lets the main looper and the app's worker threads run for ms of real time (services started meanwhile stay queued). */
    public static void idle(long ms) {
        // The do-while runs at least one pass, even for zero or negative ms.
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances the main looper by 50 ms of simulated time, then sleeps 5 real ms
            // so other threads can run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A person in the address book with one mobile number; returns the contact id. */
    public long add(String name, String number) {
        // The values are empty, which works because insert passes "deleted" as the null-column
        // hack for raw_contacts.
        long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", id);
        values.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put("data1", name);
        insert(ContactsContract.Data.CONTENT_URI, values);
        // The same values are reused, so raw_contact_id carries over and only mimetype and data1
        // are replaced.
        values.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put("data1", number);
        insert(ContactsContract.Data.CONTENT_URI, values);
        // The contacts view uses raw_contacts._id as its _id, so this raw id is also the contact
        // id.
        return id;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
        // A contact with no name row gets display_name '' instead of null, and photo_id is always
        // 0.
        mDb.execSQL("CREATE VIEW contacts AS SELECT _id, coalesce(" + String.format(NAME, "raw_contacts._id")
                + ", '') AS display_name, 0 AS photo_id FROM raw_contacts");
        // contact_id is just raw_contact_id, since each raw contact forms its own contact.
        mDb.execSQL("CREATE VIEW data_v AS SELECT data.*, raw_contact_id AS contact_id, "
                + String.format(NAME, "data.raw_contact_id") + " AS display_name FROM data");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPathSegments().get(0);
        return "raw_contacts".equals(path) ? path : "data".equals(path) ? "data_v" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Maps data_v back to data; the other names pass through unchanged.
        String table = table(uri).replace("_v", "");
        long id = mDb.insert(table, "raw_contacts".equals(table) ? "deleted" : null, values);
        // The contacts URI is notified for data rows as well as raw contacts.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Unlike insert, delete sends no change notification.
        return mDb.delete(table(uri).replace("_v", ""), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Like delete, update sends no change notification.
        return mDb.update(table(uri).replace("_v", ""), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
