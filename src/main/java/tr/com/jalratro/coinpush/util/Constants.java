/*
 * Static fields, each reached through plain static accessors, hold state for the whole process.
 * This covers endpoint URLs, the request language, the user's identity and tier, follow settings
 * and remote-config switches. The service classes read baseUrl, and may overwrite it, when they
 * are constructed. Their interceptors read langAndCode on every request. So a change here shows up
 * at a service's next construction or next request. Every accessor reads or writes its field
 * directly, without checks or copies.
 */
package tr.com.jalratro.coinpush.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Values shared across the app for the current process. Nothing here is persisted: MainActivity
 * fills them from preferences, remote config and the user lookup at startup.
 */
public class Constants {

    /**
     * Null until something sets it; the three service classes replace a null or scheme-less value
     * with their default before building a client.
     */
    private static String baseUrl;
    /**
     * Null until set; SocketUtils falls back to the websocket_url preference when this is null or
     * empty.
     */
    private static String socketUrl;
    private static String affUrl;
    // Set by MainActivity from the network country; until then the device locale, e.g. "en-US".
    private static String langAndCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

    private static String userID;
    private static String username;
    private static String invitationLink;
    // 1 free, 3 premium, 4 earned free premium days.
    private static int userType = 1;
    /**
     * Starts as an empty list, but the setter stores whatever it is given. That can be null when
     * GetUserResponse.User had no followedAlertTypeIds key.
     */
    private static ArrayList<Integer> followedAlertTypeIds = new ArrayList<>();

    /**
     * Starts at 0 and changes only through setSubCount.
     */
    private static int subCount;
    // Free users may follow this many symbols (remote config can_sub_symbols_count).
    private static int subSymbolsCount = 5;
    private static boolean isSubAll;
    private static boolean isSubPlus85News;
    private static boolean dontDisturbModeOn;
    private static boolean onlyFollowedSymbols;
    private static boolean willShowFirstTime;

    /**
     * 0 until setVersionCode is called.
     */
    private static int versionCode;
    private static int adsPerSymbol;
    private static boolean willShowAds;
    private static int gotopaywall_after_x_symbols;
    private static String freeTrialDays;
    private static boolean askForReview;
    private static boolean willShowAff;
    private static boolean willShowInterstitial;
    private static int number_of_appload_for_interstitial;
    private static String subscription_id;

    public static String getBaseUrl() {
        // Can return null before anything sets it and before a service has replaced a missing
        // value.
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        // No checks are made here; a value without http is only replaced when the next service is
        // constructed.
        Constants.baseUrl = baseUrl;
    }

    public static String getSocketUrl() {
        return socketUrl;
    }

    public static void setSocketUrl(String socketUrl) {
        Constants.socketUrl = socketUrl;
    }

    public static String getAffUrl() {
        return affUrl;
    }

    public static void setAffUrl(String affUrl) {
        Constants.affUrl = affUrl;
    }

    public static String getLangAndCode() {
        // Each service interceptor sends this as Accept-Language, reading it anew for every
        // request.
        return langAndCode;
    }

    public static void setLangAndCode(String langAndCode) {
        // Takes effect on the next request of every existing service client, with no rebuild
        // needed.
        Constants.langAndCode = langAndCode;
    }

    public static String getUserID() {
        return userID;
    }

    public static void setUserID(String userID) {
        Constants.userID = userID;
    }

    public static void setUsername(String username) {
        Constants.username = username;
    }

    public static String getInvitationLink() {
        return invitationLink;
    }

    public static void setInvitationLink(String invitationLink) {
        Constants.invitationLink = invitationLink;
    }

    public static int getUserType() {
        // Returns 1 until setUserType is called, so a fresh process treats the user as free.
        return userType;
    }

    public static void setUserType(int userType) {
        Constants.userType = userType;
    }

    public static ArrayList<Integer> getFollowedAlertTypeIds() {
        // Returns the stored list itself, not a copy, so a caller that adds or removes ids changes
        // the shared state.
        return followedAlertTypeIds;
    }

    public static void setFollowedAlertTypeIds(ArrayList<Integer> followedAlertTypeIds) {
        // Keeps the reference it is given, so later edits to the caller's list show here as well.
        Constants.followedAlertTypeIds = followedAlertTypeIds;
    }

    public static int getSubCount() {
        return subCount;
    }

    public static void setSubCount(int subCount) {
        Constants.subCount = subCount;
    }

    public static int getSubSymbolsCount() {
        // Returns 5 until remote config overrides it.
        return subSymbolsCount;
    }

    public static void setSubSymbolsCount(int subSymbolsCount) {
        Constants.subSymbolsCount = subSymbolsCount;
    }

    public static boolean isSubAll() {
        return isSubAll;
    }

    public static void setIsSubAll(boolean isSubAll) {
        Constants.isSubAll = isSubAll;
    }

    public static boolean isSubPlus85News() {
        return isSubPlus85News;
    }

    public static void setIsSubPlus85News(boolean isSubPlus85News) {
        Constants.isSubPlus85News = isSubPlus85News;
    }

    public static boolean isDontDisturbModeOn() {
        return dontDisturbModeOn;
    }

    public static void setDontDisturbModeOn(boolean dontDisturbModeOn) {
        Constants.dontDisturbModeOn = dontDisturbModeOn;
    }

    public static boolean isOnlyFollowedSymbols() {
        return onlyFollowedSymbols;
    }

    public static void setOnlyFollowedSymbols(boolean onlyFollowedSymbols) {
        Constants.onlyFollowedSymbols = onlyFollowedSymbols;
    }

    public static void setWillShowFirstTime(boolean willShowFirstTime) {
        Constants.willShowFirstTime = willShowFirstTime;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(int versionCode) {
        Constants.versionCode = versionCode;
    }

    public static void setAdsPerSymbol(int adsPerSymbol) {
        Constants.adsPerSymbol = adsPerSymbol;
    }

    public static void setWillShowAds(boolean willShowAds) {
        Constants.willShowAds = willShowAds;
    }

    public static void setGotopaywall_after_x_symbols(int gotopaywall_after_x_symbols) {
        Constants.gotopaywall_after_x_symbols = gotopaywall_after_x_symbols;
    }

    public static void setFreeTrialDays(String freeTrialDays) {
        Constants.freeTrialDays = freeTrialDays;
    }

    public static boolean isAskForReview() {
        return askForReview;
    }

    public static void setAskForReview(boolean askForReview) {
        Constants.askForReview = askForReview;
    }

    public static boolean isWillShowAff() {
        return willShowAff;
    }

    public static void setWillShowAff(boolean willShowAff) {
        Constants.willShowAff = willShowAff;
    }

    public static void setWillShowInterstitial(boolean willShowInterstitial) {
        Constants.willShowInterstitial = willShowInterstitial;
    }

    public static void setNumber_of_appload_for_interstitial(int number_of_appload_for_interstitial) {
        Constants.number_of_appload_for_interstitial = number_of_appload_for_interstitial;
    }

    public static void setSubscription_id(String subscription_id) {
        Constants.subscription_id = subscription_id;
    }
}
