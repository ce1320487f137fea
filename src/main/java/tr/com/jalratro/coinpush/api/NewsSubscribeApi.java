/*
 * Subscribes or unsubscribes a user from news with POSTs to userId/subscribe or
 * userId/unsubscribe, returning the raw ResponseBody unparsed.
 */
package tr.com.jalratro.coinpush.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NewsSubscribeApi {
    @POST("{userId}/subscribe")
    Call<ResponseBody> subscribeNews(@Path(value = "userId", encoded = true) String userId);

    @POST("{userId}/unsubscribe")
    Call<ResponseBody> unsubscribeNews(@Path(value = "userId", encoded = true) String userId);
}
