/*
 * Gson target for one news entry: title, body, date and url strings, a flag read from the twitter
 * key, and a result string that holds an embedded JSON array. Only the title has a setter; every
 * other field is fixed once parsing is done.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewsModel {

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("body")
    @Expose
    private String body;

    /**
     * This is kept as the raw string the server sends; nothing here parses it into a date.
     */
    @SerializedName("date")
    @Expose
    private String newsDate;

    @SerializedName("url")
    @Expose
    private String newsUrl;

    /**
     * The JSON key is twitter, while the getter is isTwitter().
     */
    @SerializedName("twitter")
    @Expose
    private boolean isTwitter;

    // A JSON array as a string, e.g. [{"ticker": "BTC", "rating": 80}]; NewsAdapter parses it.
    @SerializedName("result")
    @Expose
    private String result;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public String getNewsDate() {
        return newsDate;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public boolean isTwitter() {
        return isTwitter;
    }

    public String getResult() {
        return result;
    }
}
