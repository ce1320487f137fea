/*
 * Gson target for the user lookup. The model object is parsed into the nested User, whose id,
 * invitation link, tier, news flag and followed alert type ids are read through getters. The
 * envelope fields stay private.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetUserResponse {

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("errorMessage")
    @Expose
    private String errorMessage;

    @SerializedName("model")
    @Expose
    private User user;

    @SerializedName("didError")
    @Expose
    private boolean didError;

    public User getUser() {
        return user;
    }

    public static class User {
        @SerializedName("userID")
        @Expose
        private String userID;

        @SerializedName("invitationLink")
        @Expose
        private String invitationLink;

        /**
         * This uses the same numbering as Constants.userType (1 free, 3 premium, 4 earned free
         * premium days). If the key is missing, Gson leaves it at 0, which matches none of these.
         */
        @SerializedName("userType")
        @Expose
        private int userType;

        @SerializedName("notifyNews")
        @Expose
        private boolean notifyNews;

        /**
         * This is null rather than empty when the key is missing, so check it before iterating or
         * before storing it where an empty list is expected.
         */
        @SerializedName("followedAlertTypeIds")
        @Expose
        private ArrayList<Integer> followedAlertTypeIds;

        public String getUserID() {
            return userID;
        }

        public String getInvitationLink() {
            return invitationLink;
        }

        public int getUserType() {
            return userType;
        }

        public boolean isNotifyNews() {
            return notifyNews;
        }

        public ArrayList<Integer> getFollowedAlertTypeIds() {
            return followedAlertTypeIds;
        }
    }
}
