/*
 * Requests a token by POSTing the user ID and username as form fields named userID and username.
 */
package tr.com.jalratro.coinpush.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import tr.com.jalratro.coinpush.model.GetTokenResponse;

public interface AuthApi {
    @FormUrlEncoded
    @POST("token")
    Call<GetTokenResponse> getToken(@Field("userID") String userId, @Field("username") String username);
}
