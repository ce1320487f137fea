/*
 * Reads the country code of the context's locale, ignores it, and returns false for every context.
 */
package tr.com.jalratro.coinpush.util;

import android.content.Context;

public class CountryUtils {

    public static boolean isIndian(Context context){
        context.getResources().getConfiguration().locale.getCountry();
        return false;
    }
}
