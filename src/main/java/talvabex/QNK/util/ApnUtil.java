/*
 * Reads and writes the device's preferred mobile APN through the telephony carriers content
 * provider, and checks Wi-Fi state through ConnectivityManager. setSelectedApnKey stores a new
 * preferred entry by id, getWapAPN reports whether the current preferred entry is one of two WAP
 * APN names, and usingWifi reports whether Wi-Fi is up or coming up. The static methods share no
 * state except the provider URI.
 */
package talvabex.QNK.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;


public class ApnUtil {



    public static final String APN_ID = "apn_id";

    private final static int ID_INDEX = 0;
    private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public static void setSelectedApnKey(Context context, String key){
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(APN_ID, key);
        // Null selection and arguments, so the provider gets only the apn_id value as the new
        // preference.
        resolver.update(PREFERRED_APN_URI, values, null, null);
    }

    public static String getWapAPN(Context context){
        ContentResolver resolver = context.getContentResolver();
        // Only rows whose current column equals 1 are returned; a null cursor leads straight to a
        // null result.
        Cursor cursor_current = resolver.query(PREFERRED_APN_URI, null, "current=1", null, null);
        String apn = null;
        if(cursor_current != null){
            if(cursor_current.moveToFirst()){
                String proxy = cursor_current.getString(cursor_current.getColumnIndex("proxy"));
                apn = cursor_current.getString(cursor_current.getColumnIndex("apn"));
                String port = cursor_current.getString(cursor_current.getColumnIndex("port"));
                String current = cursor_current.getString(cursor_current.getColumnIndex("current"));
                Utility.println("apn="+apn+",proxy="+proxy+",port="+port+", current="+current);
                if(apn != null){
                    // Names are lowercased before matching, so "CMWAP" also matches and is
                    // returned as "cmwap"; any other name, or a null one, falls through to null.
                    if (apn.toLowerCase().equals("cmwap") || (apn.toLowerCase().equals("uniwap"))) {
                        // The cursor is closed before this early return as well as on the normal
                        // path below.
                        cursor_current.close();
                        return apn.toLowerCase();
                    }
                }
            }
            cursor_current.close();
        }
        return null;
    }

    public static boolean usingWifi(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = networkInfo.getState();
        // A connecting state also counts, so true can be returned before the Wi-Fi link carries
        // traffic.
        if (NetworkInfo.State.CONNECTED==wifiState||NetworkInfo.State.CONNECTING==wifiState) {
            return true;
        }

        return false;
    }
}
