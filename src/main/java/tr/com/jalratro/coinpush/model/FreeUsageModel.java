/*
 * Gson-mapped free-usage data: earned days as an int, plus the expiry date and remaining time as
 * strings.
 */
package tr.com.jalratro.coinpush.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FreeUsageModel {


    @SerializedName("earnedDays")
    @Expose
    private int earnedDays;

    @SerializedName("expireDate")
    @Expose
    private String expireDate;

    @SerializedName("remainingTime")
    @Expose
    private String remainingTime;


    public int getEarnedDays() {
        return earnedDays;
    }


    public String getExpireDate() {
        return expireDate;
    }


}
