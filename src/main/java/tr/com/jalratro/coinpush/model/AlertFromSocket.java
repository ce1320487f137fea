/*
 * Gson-mapped alert received over the socket. The JSON key date is stored as createdDate, and a
 * nested data object is parsed into Strength, which holds its own strength and price.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlertFromSocket {

    @SerializedName("alertID")
    @Expose
    private int alertID;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("date")
    @Expose
    private String createdDate;

    @SerializedName("alertType")
    @Expose
    private String alertType;

    @SerializedName("baseSymbol")
    @Expose
    private String baseSymbol;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Top-level strength, parsed independently of the strength inside the data object.
     */
    @SerializedName("strength")
    @Expose
    private double strength;

    /**
     * Null when the JSON has no data object, so callers of getStrengthData must check before
     * reading price.
     */
    @SerializedName("data")
    @Expose
    private Strength strengthData;

    /**
     * Declared static, so it needs no enclosing AlertFromSocket instance. setPrice lets code
     * overwrite the parsed price.
     */
    public static class Strength {

        @SerializedName("strength")
        @Expose
        private double strength;

        @SerializedName("price")
        @Expose
        private double price;

        public void setPrice(double price) {
            this.price = price;
        }


        public double getPrice() {
            return price;
        }

        public double getStrength() {
            return strength;
        }
    }


    public int getAlertID() {
        return alertID;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getAlertType() {
        return alertType;
    }

    public Strength getStrengthData() {
        return strengthData;
    }

    public void setStrengthData(Strength strengthData) {
        this.strengthData = strengthData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
