/*
 * Gson target for a reply that carries one AlertItem in its model key, inside the usual message,
 * errorMessage and didError envelope; only the item can be read.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAlertResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private AlertItem alerts;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public AlertItem getAlerts() {
        return alerts;
    }
}
