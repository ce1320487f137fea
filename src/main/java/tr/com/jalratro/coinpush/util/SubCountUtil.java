package tr.com.jalratro.coinpush.util;

import android.widget.TextView;

import java.util.ArrayList;

import tr.com.jalratro.coinpush.model.SymbolItem;

public class SubCountUtil {

    /**
     * Counts the subscribed symbols in the list. HomeFragment's list can hold null slots after a
     * drag-order restore, so those are skipped.
     */
    public static int showSubCount(ArrayList<SymbolItem> data) {
        int count = 0;
        // A null list throws NullPointerException; an empty list gives 0.
        for (SymbolItem item : data) {
            if (item != null && item.isSub()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the number as given and does not recount it.
     */
    public static void changeSubCountOnUI(TextView textView, int subCount) {
        textView.setText(String.valueOf(subCount));
    }
}
