/*
 * Gson-mapped token response envelope with message, errorMessage and didError. Under the key model
 * it holds a Token with the token string, an expiresIn number and a boolean tokenType.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetTokenResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    /**
     * Stays null when the JSON has no model key.
     */
    @SerializedName("model")
    @Expose
    private Token token;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public class Token{
        @SerializedName("token")
        @Expose
        private String token;

        @SerializedName("expiresIn")
        @Expose
        private int expiresIn;

        @SerializedName("tokenType")
        @Expose
        private boolean tokenType;
    }
}
