/*
 * Stores per-install user data in one private SharedPreferences file: login credentials, display
 * name, country, advertising id, per-user avatar URLs and a duel blacklist. Each accessor reopens
 * the file by PREF_FILE_USER and writes through commit, which saves synchronously on the calling
 * thread. Every getter except getPassword defaults to null. The blacklist is a map of string keys
 * to Duel.State serialized as one JSON string with Gson, so save_blacklist, get_blacklist and
 * reset_blacklist each read or replace the whole map at once.
 */
package io.alrerel.Preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.alrerel.Models.Duel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Settings {
    // define shared pref file location
    public static final String PREF_FILE_USER = "game_arena_user";

	/*
     * User name
	 */
    public static String getUsername(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        // Null until setUsername has stored a value.
        return pref.getString("username", null);
    }

    public static void setUsername(Context c, String id) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", id);
        // commit writes to disk before returning, so a read right after sees the value; its
        // success flag is not checked.
        editor.commit();
    }

    /*
     * Password: a random one per account made on this install; accounts made before it was
     * stored keep "0000".
     */
    public static String getPassword(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        return pref.getString("password", "0000");
    }

    public static void setPassword(Context c, String password) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("password", password);
        editor.commit();
    }

	/*
     *
	 * name
     *
	 */
    public static void setName(Context c, String name){
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("name", name);
        editor.commit();
    }

    public static String getName(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        return pref.getString("name", null);
    }


	/*
     * avatar
     */
    public static void setAvatar(Context c, String url, String id) {
        Log.d("Settings", "set id " + id);
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Key is "avatar_" plus the user id, so each user has its own URL entry; a null id yields
        // the key "avatar_null".
        editor.putString("avatar_" + id, url);
        editor.commit();
    }

    public static String getAvatar(Context c, String id) {
        Log.d("Settings", "id " + id);
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        return pref.getString("avatar_" + id, null);
    }

	/*
	 * country
	 */
    public static void setCountry(Context c, String country) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("country", country);
        editor.commit();
    }

    public static String getCountry(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        return pref.getString("country", null);
    }

	
	/*
	 * advertising id
	 */
    public static String getadvertisingId(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        return pref.getString("advertising_id", null);
    }

    public static void setAdvertisingId(Context c,String id) {
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("advertising_id", id);
        editor.commit();
    }

    /**
     * Overwrites the stored blacklist with the whole map; the result is true whenever no exception
     * was thrown, whatever commit itself returns.
     */
    public static boolean save_blacklist(Context context, HashMap<String,Duel.State> blacklist_hash ){
        boolean result = false;
        try{
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Gson gson = new Gson();
            // Gson writes enum values by constant name, e.g. {"id1":"WaitStart"}, which
            // get_blacklist maps back through the same enum.
            String json_payload = gson.toJson(blacklist_hash);
            editor.putString("blacklist", json_payload);
            editor.commit();
            result = true;
        }catch (Exception ex){
        }

        return result;
    }

    public static HashMap<String,Duel.State> get_blacklist(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key gives null, and Gson returns null for null input, which the check below
        // turns into an empty map.
        String json_payload = pref.getString("blacklist", null);
        // The TypeToken keeps the generic key and value types, so Gson builds Duel.State values
        // instead of plain strings.
        Type typeOfHashMap = new TypeToken<Map<String, Duel.State>>() { }.getType();
        Map<String, Duel.State> newMap = gson.fromJson(json_payload, typeOfHashMap);
        if( newMap == null){
            newMap = new HashMap<String,Duel.State>();
        }
        // Copied into a HashMap because Gson builds its own Map implementation, while the
        // signature promises a HashMap.
        return new HashMap<String,Duel.State>( newMap);
    }

    /**
     * Stores the JSON of an empty map ("{}") rather than removing the key, so a later
     * get_blacklist returns an empty map.
     */
    public static boolean reset_blacklist(Context context , HashMap<String,Duel.State> blacklist_has ){
        boolean result = false;
        try{
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            HashMap<String,Duel.State> emptyBlacklist = new HashMap<String,Duel.State>();
            Gson gson = new Gson();
            String json_payload = gson.toJson(emptyBlacklist);
            editor.putString("blacklist", json_payload);
            editor.commit();
            result = true;
        }catch (Exception ex){
        }
        return result;
    }
}
