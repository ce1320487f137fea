package tr.com.jalratro.coinpush.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ContactUsApi {

    /**
     * Both values go in the form body; the raw ResponseBody must be closed after use.
     */
    @FormUrlEncoded  // POST isteği için FormUrlEncoded anotasyonu
    @POST("Save")   // "Save" metodu için POST anotasyonu
    Call<ResponseBody> saveMessage(@Field("message") String message, @Field("userID") String userId);


}
