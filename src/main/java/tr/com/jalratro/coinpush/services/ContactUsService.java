/*
 * Builds a Retrofit proxy for the contact-us message endpoints once per instance and exposes it
 * through getApi. The constructor first repairs the shared base URL in Constants, then adds an
 * interceptor to the OkHttp client and roots the proxy at the contact-us path.
 */
package tr.com.jalratro.coinpush.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tr.com.jalratro.coinpush.api.ContactUsApi;
import tr.com.jalratro.coinpush.util.Constants;

public class ContactUsService {

    private final ContactUsApi api;


    public ContactUsService() {

        // A null base URL, one lacking "http", or any exception while reading it resets the shared
        // value, so later services read the default too.
        try {
            if(Constants.getBaseUrl() == null) {
                Constants.setBaseUrl("http://api.example");
            }else{
                if(!Constants.getBaseUrl().contains("http")){
                    Constants.setBaseUrl("http://api.example");
                }
            }
        } catch (Exception e) {
            Constants.setBaseUrl("http://api.example");
        }


        okhttp3.OkHttpClient.Builder httpClient = new okhttp3.OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                okhttp3.Request original = chain.request();
                // The language value is read on every request, so a changed language applies to
                // clients that were already built.
                okhttp3.Request request = original.newBuilder()
                        .header("Accept-Language", Constants.getLangAndCode())
                        .build();
                return chain.proceed(request);
            }
        });

        Gson gson = new GsonBuilder()
                .create();

        // Retrofit rejects a base URL without a trailing slash, so the path ends in one.
        String baseUrl = Constants.getBaseUrl()+"/api/contactusmessages/v1/";

        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();

        this.api = retrofit.create(ContactUsApi.class);
    }

    public ContactUsApi getApi() {
        return this.api;
    }
}
