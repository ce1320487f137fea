/*
 * Gson target for the news feed. The model array is parsed into a list of NewsModel, alongside the
 * message, errorMessage and didError fields, which have no getters.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NewsResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private ArrayList<NewsModel> news;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public ArrayList<NewsModel> getNews() {
        return news;
    }
}
