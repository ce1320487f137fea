/*
 * User calls: creating users, registering a token, looking users up by ID or by username, and
 * saving followed alert types as form posts.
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
import tr.com.jalratro.coinpush.model.GetUserResponse;

public interface UserApiV2 {

    @FormUrlEncoded
    @POST("Create")
    Call<CreateUserResponse> createUser(@Field("username") String username);

    /**
     * Posts to Create like createUser, but adds one form field per map entry beside username.
     */
    @FormUrlEncoded
    @POST("Create")
    Call<CreateUserResponse> createUserWithParams(@Field("username") String username, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("AddFcmToken")
    Call<ResponseBody> addFcmToken(@Field("token") String fcmToken, @Field("userID") String userID);

    @GET("userId/{userId}")
    Call<GetUserResponse> getUserByID(@Path(value = "userId", encoded = true) String userId);

    @GET("username/{username}")
    Call<GetUserResponse> getUserByUsername(@Path(value = "username", encoded = true) String username);

    /**
     * Retrofit sends each array element as its own followedAlertTypeIds field, so [1, 3] becomes
     * followedAlertTypeIds=1&followedAlertTypeIds=3, and an empty array adds no such field.
     */
    @FormUrlEncoded
    @POST("SaveFolowedAlertTypes")
    Call<ResponseBody> saveFollowedAlertTypes(@Field("userID") String userID,
                                              @Field("followedAlertTypeIds") int[] followedAlertTypeIds,
                                              @Field("fcmToken") String token);
}
