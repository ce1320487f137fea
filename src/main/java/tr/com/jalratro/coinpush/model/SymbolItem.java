/*
 * A trading pair row: price fields parsed by Gson, plus local state for subscription, last alert,
 * chart visibility and chart interval. getPercent and IsUp compare the current price with the
 * previous day's close.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SymbolItem {

    @SerializedName("tradingPairID")
    @Expose
    private int tradingPairId;

    @SerializedName("pairSymbol")
    @Expose
    private String pairSymbol;

    @SerializedName("lastDayClosePrice")
    @Expose
    private double lastDayClosePrice;

    @SerializedName("price")
    @Expose
    private double price;

    @SerializedName("name")
    @Expose
    private String name;

    private double oldPrice;
    private boolean isSub;

    private String alertType;
    private String alertDate;
    private boolean isChartOpened;

    /**
     * Starts as 15m from the constructor and is replaced through setChartInterval.
     */
    private String chartInterval;

    /**
     * Gson cannot call this constructor because it takes arguments. Instances that Gson creates
     * therefore skip these defaults and hold null strings and false flags instead.
     */
    public SymbolItem(int tradingPairId, String pairSymbol, double lastDayClosePrice, double price, String name) {
        this.tradingPairId = tradingPairId;
        this.pairSymbol = pairSymbol;
        this.lastDayClosePrice = lastDayClosePrice;
        this.price = price;
        this.name = name;
        this.isSub = false;
        this.alertType = "";
        this.alertDate = "";
        this.isChartOpened = false;
        this.chartInterval = "15m";
    }

    public String getChartInterval() {
        return chartInterval;
    }

    public void setChartInterval(String chartInterval) {
        this.chartInterval = chartInterval;
    }

    public boolean isChartOpened() {
        return isChartOpened;
    }

    public void setChartOpened(boolean chartOpened) {
        isChartOpened = chartOpened;
    }

    public String getAlertDate() {
        return alertDate;
    }

    public void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public int getTradingPairId() {
        return tradingPairId;
    }

    public String getPairSymbol() {
        return pairSymbol;
    }

    public void setPairSymbol(String pairSymbol) {
        this.pairSymbol = pairSymbol;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Percent change from the previous close. For example, price 110 against close 100 gives (10 /
     * 100) * 100 = 10.0. A close of 0 makes the double division return infinity or NaN rather than
     * throw.
     */
    public double getPercent() {
        return ((price - lastDayClosePrice) / lastDayClosePrice) * 100;
    }

    /**
     * Equal prices count as up, so price 100 with close 100 returns true.
     */
    public boolean IsUp() {
        return price >= lastDayClosePrice;
    }

    public boolean isSub() {
        return isSub;
    }

    public void setSub(boolean sub) {
        isSub = sub;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }
}
