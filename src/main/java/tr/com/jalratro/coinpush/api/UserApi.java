/*
 * User account calls: creating a user with extra form fields, reading free-usage info, and setting
 * premium status.
 */
package tr.com.jalratro.coinpush.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import tr.com.jalratro.coinpush.model.CreateUserResponse;
import tr.com.jalratro.coinpush.model.GetFreeUsageResponse;

public interface UserApi {
    /**
     * Each map entry becomes one more form field next to username, and Retrofit rejects a null
     * map, key or value.
     */
    @FormUrlEncoded
    @POST("Create")
    Call<CreateUserResponse> createUserWithParams(@Field("username") String username,
                                                  @FieldMap Map<String, String> params);

    @GET("freeusage/{userId}")
    Call<GetFreeUsageResponse> getFreeUsageInfo(@Path(value = "userId", encoded = true) String userId);

    /**
     * The same user ID goes both into the path and into the userID form field, and the boolean is
     * sent as true or false.
     */
    @FormUrlEncoded
    @POST("updateusertopremiumuser/{userId}")
    Call<ResponseBody> userIsPremium(@Path(value = "userId", encoded = true) String userId,
                                     @Field("userID") String userIdU,
                                     @Field("settoPremiumUser") boolean settoPremiumUser);
}
