/*
 * ViewModel holding one string LiveData seeded with a fixed text; getText is package-private and
 * returns it typed as LiveData.
 */
package tr.com.jalratro.coinpush.view.ui.gainers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DashboardViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    LiveData<String> getText() {
        return mText;
    }
}
