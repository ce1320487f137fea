/*
 * Gson-mapped alert with title, body, chart image, strength, type and price, plus an id that code
 * sets through setAlertId.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlertItem {
    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("body")
    @Expose
    private String body;

    @SerializedName("chartImageUrl")
    @Expose
    private String chartImageUrl;

    @SerializedName("createdDate")
    @Expose
    private String createdDate;

    @SerializedName("strength")
    @Expose
    private double strength;

    @SerializedName("alertType")
    @Expose
    private String alertType;

    @SerializedName("price")
    @Expose
    private double price;
    /**
     * Has no Gson annotations. With Expose-only filtering it is never read from JSON and only
     * setAlertId fills it; otherwise Gson maps it from a key named alertId.
     */
    private int alertId;


    /**
     * Gson uses this no-argument constructor, so chartImageUrl stays empty rather than null when
     * the JSON lacks that key. An explicit JSON null still overwrites it.
     */
    public AlertItem() {
        this.chartImageUrl = "";
    }

    public int getAlertId() {
        return alertId;
    }

    public void setChartImageUrl(String chartImageUrl) {
        this.chartImageUrl = chartImageUrl;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public String getChartImageUrl() {
        return chartImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
