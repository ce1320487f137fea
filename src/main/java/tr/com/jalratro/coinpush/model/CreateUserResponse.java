/*
 * Gson target for the reply to creating a user. It is an envelope of message, errorMessage and
 * didError around the created CreateUserModel, and only the model is exposed through a getter.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateUserResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private CreateUserModel user;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public CreateUserModel getUser() {
        return user;
    }
}
