/*
 * Gson-mapped result of user creation, carrying an invitation link, a numeric user type and the
 * user id, each exposed through a getter.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateUserModel {

    @SerializedName("invitationLink")
    @Expose
    private String invitationLink;

    @SerializedName("userType")
    @Expose
    private int userType;

    @SerializedName("userID")
    @Expose
    private String userID;


    public int getUserType() {
        return userType;
    }

    public String getInvitationLink() {
        return invitationLink;
    }

    public String getUserID() {
        return userID;
    }
}
