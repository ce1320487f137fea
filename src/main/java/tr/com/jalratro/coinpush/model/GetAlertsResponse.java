/*
 * Gson target for a list of alerts. The model array becomes a list of AlertItem, beside a count of
 * alerts from the last 24 hours and the envelope fields, which have no getters.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetAlertsResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private ArrayList<AlertItem> alerts;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    /**
     * If the key is absent, this stays 0, the primitive default that Gson leaves untouched.
     */
    @SerializedName("alertsCountLast24Hours")
    @Expose
    private int alertsCountLast24Hours;

    public ArrayList<AlertItem> getAlerts() {
        return alerts;
    }

    public int getAlertsCountLast24Hours() {
        return alertsCountLast24Hours;
    }
}
