/*
 * Builds a list of the device's phone contacts, one entry per phone number, flags the numbers that
 * a cloud function reports as engaged users, and keeps the result in memory and in a local
 * database table. execute() starts an AsyncTask whose background step runs fetchAllWithNumber.
 * That method first seeds the shared friends map from memory or the database through
 * PhoneContacts.isCached, then queries only contacts changed since the cached time, then asks the
 * cloud function about every number, writes all entries back and flags the engaged ones. All state
 * is static and shared by every Contacts instance: the context and listener from the latest
 * constructor or setListener call, the friends map, and the PhoneContacts holder, whose status
 * gates execute(). Helper methods derive a calling-code prefix from the SIM or locale, map a
 * number to its region, and rewrite numbers into a plus-prefixed form.
 */
package io.alrerel.System;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.alrerel.Db.DatabaseHelper;
import io.alrerel.Db.FriendDb;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Contacts object must be constructed before any fetch or isCached call, because those read the
 * static context that the constructor sets.
 */
public class Contacts {
    /**
     * execute() starts a fetch only in INIT; PROGRESS is set for the duration of
     * fetchAllWithNumber and is passed with partial lists.
     */
    public enum STATUS {INIT, PROGRESS, DONE}

    private static long TTL_TIME = (60 * 60 * 24);   //ttl value in seconds, 24 hours
    /**
     * Age limit in seconds for reusing database rows once the in-memory list has expired: seven
     * days, or 604800.
     */
    private static long DB_TTL_TIME = (60 * 60 * 24 * 7);
    private static Context context;
    private static AsyncContact asyncTask = null;
    /**
     * Set by GetCountryZipCode on its first call and returned from then on, so later SIM or locale
     * changes are not seen while the process lives.
     */
    private static String countryCode;
    private static ContactListener contactListener;

    public static class PhoneContacts {
        /**
         * Static, so every PhoneContacts instance shares one list; setContacts replaces it with a
         * newly built map rather than editing it.
         */
        static LinkedHashMap<String, FriendDb> contactList = new LinkedHashMap<String, FriendDb>();
        private LinkedHashMap<String, FriendDb> contactListTmp = new LinkedHashMap<String, FriendDb>();
        /**
         * Unix time in seconds of the last setContacts call, or of the newest database row when
         * the list came from there; fetchAllWithNumber uses it as the lower bound for changed
         * contacts.
         */
        long updatedAt = 0;
        public STATUS status = STATUS.INIT;
        private LinkedHashMap<String, FriendDb> engagedList = new LinkedHashMap<>();

        /**
         * Orders the input in two passes, engaged friends first and then the rest, each group in
         * input order, and keys both maps by friend.id. Example: input A (not engaged), B
         * (engaged), C (not engaged) yields B, A, C, and engagedList holds only B.
         */
        public void setContacts(LinkedHashMap<String, FriendDb> friendMap, STATUS newStatus) {
            this.engagedList = new LinkedHashMap<>();
            this.contactListTmp = new LinkedHashMap<>();

            for (Map.Entry<String, FriendDb> entry : friendMap.entrySet()) {
                FriendDb friend = entry.getValue();
                if(friend.isEngaged) {
                    engagedList.put(friend.id, friend);
                    contactListTmp.put(friend.id, friend);
                }
            }

            for (Map.Entry<String, FriendDb> entry : friendMap.entrySet()) {
                FriendDb friend = entry.getValue();
                if(!friend.isEngaged)
                    contactListTmp.put(friend.id, friend);
            }

            // The published list is swapped in whole once both passes finish, rather than filled
            // in place.
            this.contactList = this.contactListTmp;
            this.updatedAt = System.currentTimeMillis() / 1000;
            this.status = newStatus;
        }

        public LinkedHashMap<String, FriendDb> getContacts() {
            return this.contactList;
        }

        /**
         * Returns true in two ways: the in-memory list is under 24 hours old and not empty, or the
         * newest database row is under seven days old. In the second case all rows are loaded,
         * published as DONE and sent to the listener. Example: with updatedAt still 0, the first
         * test fails, so a row saved three days ago loads the database copy.
         */
        public boolean isCached() {
            long currentTime = System.currentTimeMillis() / 1000;

            if ((currentTime - updatedAt) < TTL_TIME && contactList.size() > 0) {
                return true;
            }

            DatabaseHelper db = new DatabaseHelper(context);
            RuntimeExceptionDao<FriendDb, Integer> dao = db.getFriendDao();

            try {
                // Finds the newest stored row; with an empty table this ends in false, either
                // because maxTime stays 0 or through the catch.
                long result = dao.queryRawValue("select max(updateAtTimestamp) from frienddb");
                FriendDb friend = dao.queryBuilder().where().eq("updateAtTimestamp", result).queryForFirst();
                long maxTime = 0;
                if (friend != null)
                    maxTime = friend.updateAtTimestamp;

                if ((currentTime - maxTime) < DB_TTL_TIME) {
                    // Engaged rows come first; they go into the shared friends map, so the fetch
                    // that follows adds to them instead of starting from empty.
                    List<FriendDb> lists = db.getFriendDao().queryBuilder().orderBy("isEngaged", false).query();
                    for (FriendDb cached : lists) {
                        friends.put(cached.id, cached);
                    }

                    Contacts.phoneContacts.setContacts(friends, STATUS.DONE);
                    // Overrides the current time that setContacts stored with the row's time, so
                    // the next contacts query asks for everything changed since the data was
                    // saved.
                    Contacts.phoneContacts.updatedAt = maxTime;

                    // on the main looper, as this may run on the fetch's worker thread
                    if (contactListener != null) {
                        // The listener can therefore receive onPostExecute twice in one fetch:
                        // once with this stored list and again when the task finishes.
                        new Handler(context.getMainLooper()).post(() -> contactListener.onPostExecute(phoneContacts, true));
                    }
                    Contacts.phoneContacts.status = STATUS.INIT;
                    return true;
                }
            } catch (Exception e) {
                // Any database failure counts as not cached.
                e.printStackTrace();
            }
            return false;
        }

        public LinkedHashMap<String, FriendDb> getEngagedContacts() {

            return engagedList;
        }
    }

    public static Contacts.PhoneContacts phoneContacts = new Contacts.PhoneContacts();

    /**
     * Inner, non-static task, so it can only be created from a Contacts instance, as execute()
     * does; subclasses supply onPostExecuteAsync.
     */
    abstract class AsyncContact extends AsyncTask<Object, Object, Object> {
        private Contacts cInstance;

        public AsyncContact setContactInstance(Contacts instance) {
            this.cInstance = instance;
            return this;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (this.cInstance == null)
                    throw new Exception("Please call setContactInstance before execute");
                Contacts.fetchAllWithNumber(this.cInstance);
            } catch (Exception e) {
                e.printStackTrace();
                // a failed fetch lets execute() start another
                phoneContacts.status = STATUS.INIT;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A failed fetch skips the listener, which may still have received a stored list
            // posted by isCached.
            if ((boolean) result)
                onPostExecuteAsync(phoneContacts, true);
        }

        public abstract void onPostExecuteAsync(PhoneContacts contacts, boolean result);
    }

    /**
     * Replaces the single static listener, so the last one set receives the callbacks of every
     * running task.
     */
    public void setListener(ContactListener cl) {
        contactListener = cl;
    }

    /**
     * Both values go into static fields and overwrite those of any earlier instance.
     */
    public Contacts(Context ctx, ContactListener cl) {
        contactListener = cl;
        context = ctx;
    }

    /**
     * Does nothing while a fetch holds PROGRESS; it returns this either way, so calls can be
     * chained.
     */
    public Contacts execute() {
        if (phoneContacts.status == STATUS.INIT) {
            try {
                if (asyncTask != null)
                    asyncTask.cancel(true);

                // The anonymous subclass reads contactListener when the task completes, not the
                // listener that was set when it started.
                asyncTask = new AsyncContact() {
                    @Override
                    public void onPostExecuteAsync(PhoneContacts contacts, boolean result) {
                        if (contactListener != null)
                            contactListener.onPostExecute(contacts, result);
                    }
                };
                // setContactInstance has to precede execute(); otherwise doInBackground throws,
                // and the status goes back to INIT.
                asyncTask.setContactInstance(this).execute();
            } catch (Exception e) {

            }
        }
        return this;
    }

    /**
     * Working map keyed by phone number and kept across fetches: isCached seeds it and each fetch
     * adds to it, and the code here never removes entries.
     */
    private static LinkedHashMap<String, FriendDb> friends = new LinkedHashMap<>();

    /**
     * Synchronized on the class, so overlapping tasks run the fetch one after another.
     */
    public synchronized static PhoneContacts fetchAllWithNumber(Contacts contacts) {

        phoneContacts.status = STATUS.PROGRESS;

        // The return value is ignored; the call matters for seeding friends and updatedAt from
        // memory or the database before the incremental query.
        phoneContacts.isCached();

        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String UPDATEDAT = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP;
        String PHOTO_THUMBNAIL_URI = ContactsContract.Contacts.PHOTO_URI;

        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;

        ContentResolver contentResolver = context.getContentResolver();
        ContentResolver contentResolverPhones = context.getContentResolver();

        String[] projection = new String[]{_ID, DISPLAY_NAME, PHOTO_THUMBNAIL_URI, UPDATEDAT};
        // Only contacts that have a phone number and were changed after the cached time are read.
        String selection = "has_phone_number=? AND " + UPDATEDAT + ">? ";
        String[] selectionArgs;

        long createdAt = phoneContacts.updatedAt;

        // The contact timestamp is in milliseconds and updatedAt in seconds. Example: updatedAt
        // 1000 gives "1001000", so only contacts changed at least one second after that time
        // match; with updatedAt 0 it gives "1000", which matches essentially every contact.
        selectionArgs = new String[]{"1", String.valueOf((createdAt + 1) * 1000)};

        String sortOrder = "times_contacted DESC";

        // The most-contacted people come first, so progress updates and map insertion follow that
        // order.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        if (cursor.getCount() > 0) {
            int contact_id_index = cursor.getColumnIndex(_ID);
            int display_name_index = cursor.getColumnIndex(DISPLAY_NAME);
            int photo_index = cursor.getColumnIndex(PHOTO_THUMBNAIL_URI);
            int updated_index = cursor.getColumnIndex(UPDATEDAT);
            long time_begin = System.currentTimeMillis() / 1000;
            // Start Looping through all the contacts
            int counter = 0, tot;
            tot = cursor.getCount();
            while (cursor.moveToNext()) {
                try {
                    final String contact_id = cursor.getString(contact_id_index);
                    String name = cursor.getString(display_name_index);
                    cursor.getString(updated_index);

                    // Each accepted number of this contact gets a FriendDb of its own.
                    counter++;
                    // One query per contact for its phone rows, read through the normalized number
                    // column; a contact can yield zero, one or several entries.
                    Cursor phoneCursor = contentResolverPhones.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[]{contact_id}, null);

                    int number_index = phoneCursor.getColumnIndex(NUMBER);

                    while (phoneCursor.moveToNext()) {
                        String phoneNumber = phoneCursor.getString(number_index);
                        // Skips null or empty numbers, numbers beginning with "+390", and the
                        // user's own number as stored by Settings.getUsername.
                        if (phoneNumber != null && !phoneNumber.equals("") && !phoneNumber.startsWith("+390") && !phoneNumber.equals(Settings.getUsername(context))) {
                            FriendDb friend = new FriendDb();
                            friend.name = name;
                            friend.contactId = contact_id;
                            friend.id = phoneNumber;
                            friend.updateAtTimestamp = System.currentTimeMillis() / 1000;
                            if (cursor.getString(photo_index) != null) {
                                friend.imagePath = cursor.getString(photo_index);
                            }
                            // Keyed by number, so a number shared by two contacts keeps the
                            // contact read later, and an entry already seeded from the database is
                            // replaced.
                            friends.put(phoneNumber, friend);
                        }
                    }
                    phoneCursor.close();

                    Handler mainHandler = new Handler(context.getMainLooper());

                    // Republishing after each contact lets getContacts show the partial list while
                    // the loop runs.
                    phoneContacts.setContacts(friends, STATUS.PROGRESS);

                    // Copied into a final local so that the posted Runnable reports the count as
                    // it was at post time, against tot, the cursor's row count.
                    final int finalCounter = counter;
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (contactListener != null) contactListener.onProgressUpdate(finalCounter, tot);
                        }
                    };
                    mainHandler.post(myRunnable);
                } catch (Exception e) {

                }
            }
            cursor.close();


            ParseUser.getQuery();
            List<String> userList = new ArrayList<String>();
            // Every number in friends is sent, including those loaded from the database, not only
            // the changed contacts.
            for (Map.Entry<String, FriendDb> entry : friends.entrySet()) {
                FriendDb friend = entry.getValue();
                userList.add(friend.id);
            }
            final List<String> invitedList = new ArrayList<>();
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("phoneList", userList);

                // Each returned username is taken as a phone number and matched against friend ids
                // below; on a ParseException the list stays empty and no entry is newly flagged.
                List<User> dataHolder =
                        ParseCloud.callFunction("getEngagedUsers", params);
                for (int i = 0; i < dataHolder.size(); i++) {
                    String number_found = dataHolder.get(i).getString("username");
                    invitedList.add(number_found);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final DatabaseHelper db = new DatabaseHelper(context);
            try {
                // Writes every entry of friends in a single batch through createOrUpdate.
                db.getDao().callBatchTasks(new Callable<Void>() {
                    public Void call() throws SQLException, Exception {
                        for (Map.Entry<String, FriendDb> entry : friends.entrySet()) {
                            FriendDb friend = entry.getValue();
                            db.getDao().createOrUpdate(friend);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            UpdateBuilder<FriendDb, Integer> qb = db.getFriendDao().updateBuilder();
            try {
                // Sets the flag in the table only for the returned numbers; other rows keep their
                // stored value.
                qb.updateColumnValue("isEngaged", true);
                qb.where().in("id", invitedList);
                qb.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Rebuilds friends so that each entry's in-memory flag agrees with the table. The flag
            // is only ever set to true here, so an entry that was engaged stays engaged. Each
            // friend is compared against the whole returned list.
            LinkedHashMap<String, FriendDb> tmpFriends = friends;
            friends = new LinkedHashMap<>();

            for (Map.Entry<String, FriendDb> entry : tmpFriends.entrySet()) {
                FriendDb friend = entry.getValue();
                for (String engagedNumber : invitedList) {
                    if (friend.id.equals(engagedNumber)) {
                        friend.isEngaged = true;
                        break;
                    }
                }
                friends.put(friend.id, friend);
            }


            // Logs the elapsed time of the contact loop, the cloud call and the database writes,
            // in whole seconds.
            long time_end = System.currentTimeMillis() / 1000;
            long diff = time_end - time_begin;
            Log.d("CONTACTS", "--- Diff = " + diff + " secs ---");
        } else {
            cursor.close();
        }
        // Publishes the final list, then resets to INIT so the next execute() can start; with no
        // changed contacts this republishes the seeded map.
        phoneContacts.setContacts(friends, STATUS.DONE);
        phoneContacts.status = STATUS.INIT;
        return phoneContacts;
    }

    /**
     * Looks up the SIM's ISO country, then the locale's country, in the CountryCodesPrefix
     * resource. Each entry there is split at commas, with the prefix in the first field and the
     * country code in the second. The first match wins; if neither lookup matches or anything
     * throws, the result is "39".
     */
    public static String GetCountryZipCode(Context context) {
        String CountryZipCode = "39";
        boolean found = false;

        if (countryCode != null)
            return countryCode;

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String CountryID = manager.getSimCountryIso().toUpperCase();

            String[] rl = context.getResources().getStringArray(R.array.CountryCodesPrefix);

            // An entry without a comma makes g[1] throw, which falls to the outer catch and so to
            // the default.
            for (int i = 0; i < rl.length; i++) {
                String[] g = rl[i].split(",");
                if (g[1].trim().equals(CountryID)) {
                    CountryZipCode = g[0];
                    found = true;
                    break;
                }
            }

            if (!found) {
                try {
                    CountryID = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
                    for (int i = 0; i < rl.length; i++) {
                        String[] g = rl[i].split(",");
                        if (g[1].trim().equals(CountryID)) {
                            CountryZipCode = g[0];
                            found = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    CountryZipCode = "39";
                }
            }

        } catch (Exception e) {

        }

        if (!found) CountryZipCode = "39";
        countryCode = CountryZipCode;
        return CountryZipCode;

    }

    /**
     * Parses with an empty default region, so a number without a leading + fails to parse and "IT"
     * is returned; otherwise the result is the region that libphonenumber gives for the number's
     * country calling code.
     */
    public static String GetCountryFromZipCode(Context context, String phoneNumber) {

        String zipCode = "IT"; // Default
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "");
            int country = numberProto.getCountryCode();
            zipCode = phoneUtil.getRegionCodeForCountryCode(country);
        } catch (NumberParseException e) {
        }

        return zipCode;
    }

    public static class TelephoneNumberCanonicalizer {
        private final String countryCode;
        /**
         * find() takes the first of three choices: a leading +, a "00" pair (group 1) or a single
         * "0" (group 2).
         */
        private static final Pattern EUROPEAN_DIALING_PLAN = Pattern.compile("^\\+|(00)|(0)");

        public TelephoneNumberCanonicalizer(String countryCode) {
            this.countryCode = countryCode;
        }

        /**
         * A number without + or 00 gets "+" and GetCountryZipCode's prefix, which reads the static
         * context; a leading 00 becomes +. Then every character except + and digits is dropped.
         * Example: "333 123" with prefix 39 becomes "+39333 123" and then "+39333123".
         */
        public String canonicalize(String number) {
            try {
                if (!number.startsWith("+") && !number.startsWith("00")) {
                    String KeyString = GetCountryZipCode(context);
                    number = "+" + KeyString + number;
                } else if (number.startsWith("00")) number = number.replaceFirst("00", "+");

                number = number.replaceAll("[^+0-9]", "");

                Matcher match = EUROPEAN_DIALING_PLAN.matcher(number);
                if (!match.find()) {
                    throw new IllegalArgumentException(number);
                }
                String first = match.group(1);
                String second = match.group(2);
                // Rewrites only when the first match is group 1 or group 2; replaceFirst replaces
                // that first match wherever it sits in the string.
                if (first != null) {
                    number = match.replaceFirst("+");
                } else if (second != null) {
                    number = match.replaceFirst("+" + countryCode);
                }
            } catch (Exception e) {

            }

            return number;
        }
    }

    /**
     * onProgressUpdate is posted to the main looper once for each contact read; onPostExecute
     * arrives on the main thread, either from isCached or from the finished task.
     */
    public interface ContactListener {
        void onProgressUpdate(int counter, int tot);

        void onPostExecute(PhoneContacts phoneContacts, boolean status);
    }

}
