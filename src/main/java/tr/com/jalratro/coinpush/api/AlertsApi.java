/*
 * Retrofit calls for alerts: a paged list for one user and one alert by numeric ID. Each Call does
 * nothing until it is executed or enqueued.
 */
package tr.com.jalratro.coinpush.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import tr.com.jalratro.coinpush.model.GetAlertResponse;
import tr.com.jalratro.coinpush.model.GetAlertsResponse;

public interface AlertsApi {
    /**
     * encoded = true puts userId into the path as given, without escaping.
     */
    @GET("{userId}")
    Call<GetAlertsResponse> getUserAlerts(@Path(value = "userId", encoded = true) String userId,
                                          @Query("pageSize") int pageSize,
                                          @Query("pageNumber") int pageNumber);

    @GET("alert/{alertId}")
    Call<GetAlertResponse> getNewAlert(@Path(value = "alertId", encoded = true) int alertId);
}
