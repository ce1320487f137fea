/*
 * Fetches one page of news for a user: the unescaped user ID is the whole relative path, and page
 * size and number are query parameters.
 */
package tr.com.jalratro.coinpush.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import tr.com.jalratro.coinpush.model.NewsResponse;

public interface NewsApi {
    @GET("{userId}")
    Call<NewsResponse> getNews(@Path(value = "userId", encoded = true) String userId,
                               @Query("pageSize") int pageSize,
                               @Query("pageNumber") int pageNumber);
}
