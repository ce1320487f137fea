/*
 * Gson-mapped response envelope with message, errorMessage, a didError flag and, under the JSON
 * key model, a list of trading pairs. Each pair records whether the user has subscribed. A pair
 * may also carry a LastAlert with the type and date of its latest alert.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetSubscribedSymbolsResponse {


    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    /**
     * Null when the JSON has no model key. getSymbols returns this same list, so changes a caller
     * makes to it are visible to every holder of this response.
     */
    @SerializedName("model")
    @Expose
    private ArrayList<SubscipedSymbol> symbols;

    @SerializedName("didError")
    @Expose
    private boolean didError;


    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
    public String getErrorMessage() {
        return errorMessage;
    }

    public static class SubscipedSymbol
    {
        @SerializedName("tradingPairID")
        @Expose
        private int tradingPairID;

        @SerializedName("exchange")
        @Expose
        private boolean exchange;

        @SerializedName("pairSymbol")
        @Expose
        private String pairSymbol;

        @SerializedName("pairName")
        @Expose
        private String pairName;

        @SerializedName("quoteSymbol")
        @Expose
        private String quoteSymbol;

        @SerializedName("leverage")
        @Expose
        private String leverage;

        @SerializedName("hasSubscribed")
        @Expose
        private boolean hasSubscribed;

        /**
         * Null when the pair has no lastAlert object; check it before calling its getters.
         */
        @SerializedName("lastAlert")
        @Expose
        private LastAlert lastAlert;

        public LastAlert getLastAlert() {
            return lastAlert;
        }

        public int getTradingPairID() {
            return tradingPairID;
        }

        public String getPairSymbol() {
            return pairSymbol;
        }

        /**
         * Gson fills this from hasSubscribed, and a missing key leaves it false.
         */
        public boolean isHasSubscribed() {
            return hasSubscribed;
        }
    }

    public static class LastAlert
    {
        @SerializedName("alertType")
        @Expose
        private String alertType;

        @SerializedName("alertDate")
        @Expose
        private String alertDate;

        public String getAlertDate() {
            return alertDate;
        }

        public String getAlertType() {
            return alertType;
        }
    }

    public ArrayList<GetSubscribedSymbolsResponse.SubscipedSymbol> getSymbols() {
        return symbols;
    }
}
