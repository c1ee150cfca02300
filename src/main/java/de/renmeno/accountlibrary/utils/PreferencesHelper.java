/*
 * Persists a single TokenModel as a Gson JSON string under one key in an app-private shared
 * preferences file, and reads or removes it again. All three methods share that file and key, so a
 * token saved by saveToken is what retrieveToken deserializes until deleteToken removes it.
 * Failures are printed and turned into null or false rather than thrown.
 */
package de.renmeno.accountlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;

public class PreferencesHelper {

    private final String PREFERENCES_ACCOUNT = "AccountLibrary";
    private final String PREFERENCE_TOKEN = "Token";

    private Context mContext;

    public PreferencesHelper(Context context){
        mContext = context;
    }

    public TokenModel retrieveToken(){
        if(mContext == null){
            return null;
        }

        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_ACCOUNT, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String token = prefs.getString(PREFERENCE_TOKEN, "");
            if(token == null || token == "" || token == "null"){
                return null;
            }
            // Malformed JSON throws inside the try and also yields null.
            return gson.fromJson(token, TokenModel.class);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public Boolean saveToken(TokenModel tokenModel){
        if(mContext == null){
            return false;
        }

        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_ACCOUNT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            editor.putString(PREFERENCE_TOKEN, gson.toJson(tokenModel));
            // commit writes synchronously; true is returned once it has been called, whatever
            // commit reports.
            editor.commit();
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public Boolean deleteToken(){
        try {
            // Unlike the other methods, there is no context check here; a null context throws
            // inside the try and yields false.
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_ACCOUNT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREFERENCE_TOKEN);
            editor.commit();
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
