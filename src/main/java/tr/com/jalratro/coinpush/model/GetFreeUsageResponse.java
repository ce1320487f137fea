/*
 * Gson target for the free-usage reply. It wraps one FreeUsageModel in the message, errorMessage
 * and didError envelope, and only the model is exposed.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetFreeUsageResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private FreeUsageModel model;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public FreeUsageModel getModel() {
        return model;
    }
}
