/*
 * Tests Contacts, which reads the phone's address book and returns its numbers as FriendDb
 * entries. The entries are ordered with numbers of signed-up players first, marked as engaged,
 * stored through DatabaseHelper and kept in a static list. A fake ContactsContract provider
 * supplies two contacts; the static engagedNumber connects it to the number the test signs up.
 * Later steps clear PhoneContacts.contactList to imitate a restart and expect the list to be
 * rebuilt from database rows. Other tests check that a fetch with no provider does not block the
 * next fetch, and how numbers are canonicalized with the SIM country's prefix.
 */
package io.alrerel.System;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import io.alrerel.AppTestCase;
import io.alrerel.Db.DatabaseHelper;
import io.alrerel.Db.FriendDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ContactsTest extends AppTestCase {

    /**
     * Static because Robolectric creates AddressBook itself. The test sets the value before
     * registering the provider, and query reads it from there.
     */
    static String engagedNumber;

    /**
     * The phone's address book: a contact with two numbers, the player's first, and one with a
     * number.
     */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // Rows are built to the caller's projection, so the fetch must ask for four
                // columns in the order id, name, a third column left null and a time. Otherwise
                // MatrixCursor.addRow throws IllegalArgumentException.
                MatrixCursor contacts = new MatrixCursor(projection);
                contacts.addRow(new Object[]{"1", "Anna Friend", null, System.currentTimeMillis()});
                contacts.addRow(new Object[]{"2", "Bob Stranger", null, System.currentTimeMillis()});
                return contacts;
            }
            // Any other URI is answered as a phone-number lookup: args[0] must be the contact id,
            // and data4 is the column name of Phone.NORMALIZED_NUMBER.
            MatrixCursor phones = new MatrixCursor(new String[]{"contact_id", "data4"});
            // Contact "1" gets the signed-up number first and a UK number second. Every other id
            // gets one French number.
            if (args[0].equals("1")) {
                phones.addRow(new Object[]{args[0], engagedNumber});
                phones.addRow(new Object[]{args[0], "+447700900123"});
            } else {
                phones.addRow(new Object[]{args[0], "+33612345678"});
            }
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            // The fetch only reads, so the type and write methods return nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreSyncedWithEngagedPlayersFirstAndCached() throws Exception {
        // 1000000 plus a value in [0, 8999999) gives a seven-digit suffix from 1000000 to 9999998.
        engagedNumber = "+39333" + (1000000 + (int) (Math.random() * 8999999));
        signUp(engagedNumber, "0000", "ANNA F", "it");
        newPlayer("FAYE", "it");
        // Registering under ContactsContract.AUTHORITY sends every contacts query from the app's
        // content resolver to AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();

        List<Map<String, FriendDb>> results = new ArrayList<>();
        List<Boolean> onMainThread = new ArrayList<>();
        Contacts contacts = new Contacts(context, new Contacts.ContactListener() {
            @Override
            public void onProgressUpdate(int counter, int tot) {
            }

            @Override
            public void onPostExecute(Contacts.PhoneContacts phoneContacts, boolean status) {
                // Copied so each entry in results keeps the map as it was at that call.
                results.add(new LinkedHashMap<>(phoneContacts.getContacts()));
                // Records the thread of each call. The final assertion requires all of them to be
                // on the main looper.
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }).execute();
        waitFor("the contacts", () -> !results.isEmpty());

        // The map's order is expected to be the engaged number, then Anna's other number, then
        // Bob's. The name comes from the address book, not from the "ANNA F" used at sign-up.
        List<FriendDb> synced = new ArrayList<>(results.get(0).values());
        assertEquals(engagedNumber, synced.get(0).id);
        assertTrue(synced.get(0).isEngaged);
        assertEquals("Anna Friend", synced.get(0).name);
        assertEquals("+447700900123", synced.get(1).id);
        assertEquals("Anna Friend", synced.get(1).name);
        assertFalse(synced.get(1).isEngaged);
        assertEquals("+33612345678", synced.get(2).id);
        assertFalse(synced.get(2).isEngaged);
        // Reads the row back through the DAO to show that the engaged flag was stored, not only
        // kept in memory.
        FriendDb stored = new DatabaseHelper(context).getFriendDao().queryBuilder().where().eq("id", engagedNumber).queryForFirst();
        assertTrue(stored.isEngaged);

        // a new start: the memory list is gone, the database rows are younger than 7 days
        Contacts.PhoneContacts.contactList = new LinkedHashMap<>();
        // isCached on a new PhoneContacts is expected to refill the shared Contacts.phoneContacts
        // from the database rows, since the memory list was just cleared.
        assertTrue(new Contacts.PhoneContacts().isCached());
        assertTrue(Contacts.phoneContacts.getContacts().containsKey(engagedNumber));

        // a fetch that starts from those rows tells the listener on the main thread too
        Contacts.PhoneContacts.contactList = new LinkedHashMap<>();
        // The same Contacts object is executed a second time, starting from an empty memory list.
        contacts.execute();
        // (the listener heard of the cache read above, of this fetch's cache read and of its end)
        waitFor("the cached and the fetched contacts", () -> results.size() == 4);
        // None of the recorded listener calls may have run off the main thread.
        assertFalse(onMainThread.contains(false));
    }

    @Test
    public void aFailedFetchLetsTheNextOneRun() {
        Context context = RuntimeEnvironment.getApplication();
        List<Map<String, FriendDb>> results = new ArrayList<>();
        Contacts contacts = new Contacts(context, new Contacts.ContactListener() {
            @Override
            public void onProgressUpdate(int counter, int tot) {
            }

            @Override
            public void onPostExecute(Contacts.PhoneContacts phoneContacts, boolean status) {
                results.add(phoneContacts.getContacts());
            }
        });
        // no address book to read yet
        contacts.execute();
        CountDownLatch failed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order given. The latch therefore reaches
        // zero only after work queued ahead of it, which the test relies on to cover the failed
        // fetch.
        AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
        waitFor("the failed fetch", () -> failed.getCount() == 0);

        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Once the provider exists, the same object must fetch again and report. The wait fails if
        // the earlier failure left the fetch unable to run.
        contacts.execute();
        waitFor("the contacts", () -> !results.isEmpty());
    }

    @Test
    public void numbersAreCanonicalizedWithTheSimCountryPrefix() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // The SIM's ISO country "fr" maps to the dialling code "33".
        assertEquals("33", Contacts.GetCountryZipCode(context));

        Contacts.TelephoneNumberCanonicalizer canonicalizer = new Contacts.TelephoneNumberCanonicalizer("33");
        // Spaces, brackets and dashes are dropped and a leading + is kept.
        assertEquals("+390212345", canonicalizer.canonicalize("+39 (02) 123-45"));
        // A leading 00 becomes +, giving "+44...". "612345678" has no prefix, so the default "33"
        // is put in front.
        assertEquals("+442079460000", canonicalizer.canonicalize("0044 20 7946 0000"));
        assertEquals("+33612345678", canonicalizer.canonicalize("612345678"));

        assertEquals("FR", Contacts.GetCountryFromZipCode(context, "+33612345678"));
        // A number with no international prefix is expected to give IT here.
        assertEquals("IT", Contacts.GetCountryFromZipCode(context, "0612345678"));
    }
}
