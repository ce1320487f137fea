/*
 * Manages a user's trading-pair subscriptions: one GET lists subscribed symbols, and four form
 * POSTs subscribe or unsubscribe either all pairs or a single pair. Every POST carries the
 * fcmToken form field and returns a CreateUserResponse.
 */
package tr.com.jalratro.coinpush.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import tr.com.jalratro.coinpush.model.CreateUserResponse;
import tr.com.jalratro.coinpush.model.GetSubscribedSymbolsResponse;

public interface TradingPairApi {
    /**
     * Returns a GetSubscribedSymbolsResponse, and is the only call here that sends no fcmToken.
     */
    @GET("subscribed/{userId}")
    Call<GetSubscribedSymbolsResponse> getSubscripedSymbols(@Path(value = "userId", encoded = true) String userId);

    @FormUrlEncoded
    @POST("subscribetoallpairs/{userId}")
    Call<CreateUserResponse> subscribeToAllPair(@Path(value = "userId", encoded = true) String userId,
                                                @Field("fcmToken") String fcmToken);

    @FormUrlEncoded
    @POST("unsubscribefromallpairs/{userId}")
    Call<CreateUserResponse> unsubscribeFromAllPair(@Path(value = "userId", encoded = true) String userId,
                                                    @Field("fcmToken") String fcmToken);

    /**
     * Both pairSymbol and userId are inserted unescaped, so each must already be URL-safe; for
     * example, a symbol containing a slash would add an extra path segment.
     */
    @FormUrlEncoded
    @POST("{pairSymbol}/subscribetopair/{userId}")
    Call<CreateUserResponse> subscribeToPair(@Path(value = "pairSymbol", encoded = true) String pairSymbol,
                                             @Path(value = "userId", encoded = true) String userId,
                                             @Field("fcmToken") String fcmToken);

    @FormUrlEncoded
    @POST("{pairSymbol}/unsubscribefrompair/{userId}")
    Call<CreateUserResponse> unsubscribeFromPair(@Path(value = "pairSymbol", encoded = true) String pairSymbol,
                                                 @Path(value = "userId", encoded = true) String userId,
                                                 @Field("fcmToken") String fcmToken);
}
