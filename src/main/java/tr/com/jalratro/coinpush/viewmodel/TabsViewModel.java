/*
 * Holds the data for a tabbed screen: alerts and news fetched over REST, and a live symbol list
 * kept current through a web socket. init sets up the APIs, stores the preferences and starts the
 * first alert request and, if asked, the first news request. It then opens the socket through
 * getNewToken, with this object as its listener. onMessage parses each socket message and
 * dispatches on its messageType. A full symbol snapshot is merged with the user's subscriptions
 * and published; later price and alert events change the items of that same list in place, repost
 * it and split it into gainers and losers. Socket failures schedule a delayed reconnect, which
 * onCleared cancels.
 */
package tr.com.jalratro.coinpush.viewmodel;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.WebSocket;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.api.AlertsApi;
import tr.com.jalratro.coinpush.api.TradingPairApi;
import tr.com.jalratro.coinpush.listener.BindServiceNSocket;
import tr.com.jalratro.coinpush.model.AlertFromSocket;
import tr.com.jalratro.coinpush.model.AlertItem;
import tr.com.jalratro.coinpush.model.GetAlertResponse;
import tr.com.jalratro.coinpush.model.GetAlertsResponse;
import tr.com.jalratro.coinpush.model.GetSubscribedSymbolsResponse;
import tr.com.jalratro.coinpush.model.NewsModel;
import tr.com.jalratro.coinpush.model.NewsResponse;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.services.AlertsService;
import tr.com.jalratro.coinpush.services.AlertsServiceV2;
import tr.com.jalratro.coinpush.services.NewsService;
import tr.com.jalratro.coinpush.services.SocketUtils;
import tr.com.jalratro.coinpush.services.TradingPairService;
import tr.com.jalratro.coinpush.util.Constants;

public class TabsViewModel extends ViewModel implements BindServiceNSocket {

    private static final String TAG = "TABSVIEWMODEL";
    private final MutableLiveData<String> allSymbols;
    private final MutableLiveData<Boolean> socketIsGone = new MutableLiveData<>();
    /**
     * The live symbol list. Price and alert events change its items in place and repost the same
     * list instance.
     */
    private final MutableLiveData<ArrayList<SymbolItem>> all_symbols = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<AlertItem>> alerts = new MutableLiveData<>();
    /**
     * Backing list for alerts. A fetch clears and refills it and posts it as the alerts value, so
     * both refer to one object.
     */
    private final ArrayList<AlertItem> allAlerts = new ArrayList<>();
    private final MutableLiveData<ArrayList<SymbolItem>> gainers = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<SymbolItem>> losers = new MutableLiveData<>();
    /**
     * Carries the trading-pair id of the symbol whose alert fields were just updated.
     */
    private final MutableLiveData<Integer> changed = new MutableLiveData<>();
    private SocketUtils su;
    private WebSocket ws;
    private MutableLiveData<SymbolItem> priceChanged = new MutableLiveData<>();
    private AlertsApi alertsApi;
    private BindServiceNSocket bindServiceNSocket;
    private TradingPairApi tradingPairApi;
    public SharedPreferences preferences;
    private final MutableLiveData<Integer> alertsCountLast24Hours = new MutableLiveData<>();
    private final MutableLiveData<AlertItem> newAlert = new MutableLiveData<>();
    public MutableLiveData<ArrayList<NewsModel>> newNews = new MutableLiveData<>();
    public MutableLiveData<ArrayList<NewsModel>> news = new MutableLiveData<>();
    /**
     * Holds only the items of news page 1; later pages are published through newNews and are not
     * added here.
     */
    public ArrayList<NewsModel> allNews = new ArrayList<>();
    private AlertsServiceV2 alertsServiceV2;
    /**
     * The last news page requested. It starts at 0, so the first getNewsData call asks for page 1.
     */
    public int newsPageNumber = 0;
    public boolean isLoading = false;
    /**
     * Kept as a field so that onCleared can drop any reconnect that is still pending.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());

    public TabsViewModel() {
        super();
        allSymbols = new MutableLiveData<>();

    }

    /**
     * Must run before any method that uses the APIs or preferences. getAlertData reads
     * preferences, so they are stored first. The setValue call at the end requires the main
     * thread.
     */
    public void init(boolean getNewsData, SharedPreferences preferences){
        bindServiceNSocket = this;
        AlertsService alertsService = new AlertsService();
        alertsServiceV2 = new AlertsServiceV2();
        alertsApi = alertsService.getApi();
        tradingPairApi = new TradingPairService(1).getApi();
        this.preferences = preferences;
        getAlertData();
        if(getNewsData){
            getNewsData();
        }

        TradingPairService tradingPairService = new TradingPairService(1);
        tradingPairApi = tradingPairService.getApi();
        getNewToken();
        allSymbols.setValue("All symbols");
    }

    public void initSharedPreferences(SharedPreferences preferences){
        this.preferences = preferences;
    }

    /**
     * Any previous socket is closed before a new SocketUtils is created, with this view model as
     * its listener. onFailure schedules this same method as the reconnect.
     */
    public void getNewToken(){
        if (su != null){
            su.closeWS();
        }
        su = new SocketUtils(bindServiceNSocket, "48", preferences);
    }

    public void getAlertData() {
        // Type 1 users get a page of 5 alerts; any other type gets 250. Only page 1 is ever
        // requested here.
        int pageSize = (Constants.getUserType() == 1) ? 5 : 250;
        alertsServiceV2.getApi().getUserAlerts(preferences.getString("userId", Constants.getUserID()), pageSize, 1, Constants.isOnlyFollowedSymbols()).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<GetAlertsResponse> call, @NonNull Response<GetAlertsResponse> response) {
                if (response.code() == 200 && response.body() != null) {
                    // Clearing and refilling keeps alerts pointing at the same list that
                    // getNewalert later adds to.
                    allAlerts.clear();
                    allAlerts.addAll(response.body().getAlerts());
                    alerts.setValue(allAlerts);
                    // Only type 1 users get the 24-hour alert count published.
                    if (Constants.getUserType() == 1) {
                        alertsCountLast24Hours.setValue(response.body().getAlertsCountLast24Hours());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetAlertsResponse> call, @NonNull Throwable t) {

            }
        });
    }

    public void getNewsData() {
        // The page number is advanced before the request and rolled back in onFailure, so a failed
        // page is requested again on the next call rather than skipped. isLoading holds the news
        // list's next-page request back until this one has answered.
        isLoading = true;
        newsPageNumber++;
        // Each request asks for 100 items of the current page.
        new NewsService().getApi().getNews(preferences.getString("userId", Constants.getUserID()), 100, newsPageNumber).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<NewsResponse> call, @NonNull Response<NewsResponse> response) {
                isLoading = false;
                if (response.code() == 200 && response.body() != null) {
                    // Page 1 replaces the whole list through news; any later page is posted alone
                    // through newNews. For example, the first call publishes page 1 to news, and
                    // the second publishes page 2 to newNews.
                    if (newsPageNumber == 1) {
                        allNews.clear();
                        allNews.addAll(response.body().getNews());
                        news.setValue(allNews);
                    } else {
                        newNews.setValue(response.body().getNews());
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<NewsResponse> call, @NonNull Throwable t) {
                isLoading = false;
                newsPageNumber--;
            }
        });
    }


    public MutableLiveData<ArrayList<SymbolItem>> getItems() {
        return all_symbols;
    }

    public MutableLiveData<ArrayList<SymbolItem>> getGainers() {
        return gainers;
    }

    public MutableLiveData<ArrayList<SymbolItem>> getLosers() {
        return losers;
    }


    public MutableLiveData<ArrayList<AlertItem>> getAlerts() {
        return alerts;
    }

    public MutableLiveData<AlertItem> getNewAlert() {
        return newAlert;
    }

    /**
     * The argument is ignored: this always posts null, clearing newAlert.
     */
    public void setNewAlert(Object o){
        newAlert.postValue(null);
    }

    public MutableLiveData<ArrayList<NewsModel>> getNewNews() {
        return newNews;
    }

    public MutableLiveData<Integer> getChanged() {
        return changed;
    }

    public MutableLiveData<SymbolItem> getPriceChanged(){
        return priceChanged;
    }

    public MutableLiveData<Boolean> getIfSocketGone() {
        return socketIsGone;
    }

    public MutableLiveData<ArrayList<NewsModel>> getNews() {
        return news;
    }


    @Override
    public void onMessage(String text, int socketType) {
        int eventCode = -1;
        Gson gson = new Gson();
        try {
            JsonObject object = gson.fromJson(text, JsonObject.class);
            // If messageType is absent, get returns null and the call throws, which lands in the
            // catch.
            switch (object.get("messageType").getAsString()) {
                case "Connected":
                    eventCode = 0;
                    break;
                case "AllSymbolsWithPrice":
                    eventCode = 1;
                    break;
                case "Alert":
                    eventCode = 2;
                    break;
                case "SymbolPrice":
                    eventCode = 3;
                    break;
                case "AlertAllUsers":
                    eventCode = 4;
                    break;
            }

            switch (eventCode) {
                case 0:
                    // The socket object is only taken from SocketUtils once Connected arrives;
                    // then the full symbol list is requested.
                    ws = su.getWs();
                    sendReqToWS();
                    break;
                case 1:
                    ArrayList<SymbolItem> all_symbols_data = gson.fromJson(object.get("data").getAsJsonArray(), new TypeToken<ArrayList<SymbolItem>>() {
                    }.getType());
                    // A full symbol list marks the socket as live again before the list is merged
                    // and published.
                    socketIsGone.postValue(false);
                    gotAllSymbols(all_symbols_data);
                    break;
                case 2:
                    AlertFromSocket alertFromSocket = gson.fromJson(object.get("data").getAsJsonObject(), new TypeToken<AlertFromSocket>() {
                    }.getType());
                    addNewAlert(alertFromSocket);
                    break;
                case 3:
                    SymbolItem updatedSymbol = gson.fromJson(object.get("data").getAsJsonObject(), new TypeToken<SymbolItem>() {
                    }.getType());
                    symbolPriceChanged(updatedSymbol);
                    break;
                case 4:
                    AlertFromSocket newAlertForSymbols = gson.fromJson(object.get("data").getAsJsonObject(), new TypeToken<AlertFromSocket>() {
                    }.getType());
                    newAlertForSymbols(newAlertForSymbols);
                    break;
            }


        } catch (Exception e) {
            Log.d(TAG, "onMessage: " + e.getMessage());
        }
    }

    /**
     * Matches the alert title against each pair symbol with its dashes removed. For example, pair
     * symbol "BTC-USDT" matches title "BTCUSDT". Every matching item is updated, not just the
     * first, and each match posts its id to changed.
     */
    private void newAlertForSymbols(AlertFromSocket alertFromSocket) {
        ArrayList<SymbolItem> allSymbols = all_symbols.getValue();
        if (allSymbols != null) {
            for (SymbolItem s : allSymbols) {
                String replaced = s.getPairSymbol().replace("-", "");
                if (replaced.equals(alertFromSocket.getTitle())) {
                    s.setAlertDate(alertFromSocket.getCreatedDate());
                    s.setAlertType(alertFromSocket.getAlertType());
                    changed.postValue(s.getTradingPairId());
                }
            }
        }
        // The same list instance is reposted so observers refresh, and gainers and losers are
        // rebuilt.
        all_symbols.postValue(allSymbols);
        filterData();
    }

    private void addNewAlert(AlertFromSocket alertFromSocket) {
        // Payloads with no strength data throw a few lines below, and onMessage's catch absorbs
        // the error.
        AlertItem alert = new AlertItem();
        alert.setTitle(alertFromSocket.getTitle());
        alert.setAlertType(alertFromSocket.getAlertType());
        alert.setCreatedDate(alertFromSocket.getCreatedDate());
        alert.setPrice(alertFromSocket.getStrengthData().getPrice());
        alert.setStrength(alertFromSocket.getStrengthData().getStrength());
        alert.setAlertId(alertFromSocket.getAlertID());
        // The API fetch runs 7000 ms later on the main thread. Only its chart image URL is used;
        // every other field comes from this payload.
        var mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(() -> getNewalert(alert), 7000);
    }

    private void getNewalert(AlertItem ai) {
        Log.d("xxxxx", "alettapigetnewalarty");
        alertsApi.getNewAlert(ai.getAlertId()).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<GetAlertResponse> call, @NonNull Response<GetAlertResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String chartImage = response.body().getAlerts().getChartImageUrl();
                    ArrayList<AlertItem> elements = alerts.getValue();
                    Log.d("xxxxx", "alettapigetnewalarty" + response.body().getAlerts().getTitle());
                    ai.setChartImageUrl(chartImage);
                    // If no alert list has loaded yet, the new alert is dropped and newAlert is
                    // not posted.
                    if (elements != null) {
                        elements.add(0, ai);
                        if (Constants.getUserType() == 1 && elements.size() > 5) {
                            // For type 1 users the list is capped: one alert is added at the front
                            // and the oldest is dropped once there are more than 5, keeping 5 at 5.
                            elements.remove(elements.size() - 1);
                        }
                        alerts.postValue(elements);
                        // newAlert receives the single newest alert, separately from the full
                        // list.
                        newAlert.postValue(ai);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetAlertResponse> call, @NonNull Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    private void symbolPriceChanged(SymbolItem updatedSymbol) {
        ArrayList<SymbolItem> allSymbols = all_symbols.getValue();
        if (allSymbols != null) {
            for (int i = 0; i < allSymbols.size(); i++) {
                // The stored item takes the new price, so the split below sees it; the incoming
                // symbol is also published through priceChanged and the list is reposted.
                if (allSymbols.get(i).getTradingPairId() == updatedSymbol.getTradingPairId()) {
                    allSymbols.get(i).setPrice(updatedSymbol.getPrice());
                    priceChanged.postValue(updatedSymbol);
                }
            }
            // Before the first full symbol list arrives, a price event changes nothing and posts
            // nothing.
            all_symbols.postValue(allSymbols);
            filterData();
        }
    }

    private void filterData() {
        // This reads the current value: gotAllSymbols sets it on the main thread first, and the
        // socket-thread callers repost the list it already holds.
        ArrayList<SymbolItem> items = all_symbols.getValue();
        ArrayList<SymbolItem> forGainers = new ArrayList<>();
        ArrayList<SymbolItem> forLosers = new ArrayList<>();
        if (items != null) {
            for (SymbolItem item : items) {
                // Every item that does not report IsUp goes to losers, so together the two lists
                // always hold the whole set.
                if (item.IsUp()) {
                    forGainers.add(item);
                } else {
                    forLosers.add(item);
                }
            }
        }
        // Gainers are sorted highest percent first and losers lowest first. For example, percents
        // 5, 2 and 8 give gainers 8, 5, 2, and percents -1 and -4 give losers -4, -1.
        Collections.sort(forGainers, (s1, s2) -> Double.compare(s2.getPercent(), s1.getPercent()));
        Collections.sort(forLosers, (s1, s2) -> Double.compare(s1.getPercent(), s2.getPercent()));
        gainers.postValue(forGainers);
        losers.postValue(forLosers);
    }

    /**
     * Merges the socket's symbol snapshot with the user's subscription data from the API before
     * publishing it.
     */
    private void gotAllSymbols(ArrayList<SymbolItem> data) {
        tradingPairApi.getSubscripedSymbols(preferences.getString("userId", Constants.getUserID())).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<GetSubscribedSymbolsResponse> call, @NonNull Response<GetSubscribedSymbolsResponse> response) {
                if (response.code() == 200 && response.body() != null) {
                    ArrayList<GetSubscribedSymbolsResponse.SubscipedSymbol> subscipedSymbols = response.body().getSymbols();
                    for (GetSubscribedSymbolsResponse.SubscipedSymbol s : subscipedSymbols) {
                        for (SymbolItem si : data) {
                            // This runs for every item on every subscription pass, so when at
                            // least one subscription comes back, every item ends with oldPrice
                            // equal to its current price.
                            si.setOldPrice(si.getPrice());
                            if (s.getTradingPairID() == si.getTradingPairId()) {
                                // The subscribed flag is only ever set to true here; a false flag
                                // leaves the item's existing value as it was.
                                if (s.isHasSubscribed()) {
                                    si.setSub(s.isHasSubscribed());
                                }
                                // Alert type and date are copied only when the last alert has a
                                // non-empty type.
                                if (s.getLastAlert() != null && s.getLastAlert().getAlertType() != null && !s.getLastAlert().getAlertType().isEmpty()) {
                                    si.setAlertType(s.getLastAlert().getAlertType());
                                    si.setAlertDate(s.getLastAlert().getAlertDate());
                                }
                            }
                        }
                    }
                }
                // The snapshot is published even when the response is not 200, just without
                // subscription data. setValue works here because Retrofit on Android delivers
                // callbacks on the main thread.
                all_symbols.setValue(data);
                filterData();
            }

            @Override
            public void onFailure(@NonNull Call<GetSubscribedSymbolsResponse> call, @NonNull Throwable t) {
                Log.d(TAG, "onFailure: ");
                // On failure the list is still posted, but filterData is not run, so gainers and
                // losers keep their old values.
                all_symbols.postValue(data);
            }
        });
    }

    /**
     * Asks the socket for the full symbol list; the reply comes back as an AllSymbolsWithPrice
     * message. ws must already be set, which the Connected case does just before calling this.
     */
    private void sendReqToWS() {
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("eventName", "GetSymbolsWithPrice");
        jsonData.addProperty("eventData", "");

        ws.send(jsonData.toString());
    }

    @Override
    public void onFailure(int socketType) {
        // Failures of socket type 2 are ignored. For any other type, the socket is marked gone and
        // a fresh SocketUtils is created after 8000 ms.
        if (socketType != 2) {
            socketIsGone.postValue(true);
            reconnectHandler.postDelayed(() -> getNewToken(), 8000);
        }
    }

    @Override
    public void onStart() {
        socketIsGone.postValue(false);
    }

    /**
     * The screen is gone for good: a pending reconnect is dropped and the socket closed (a normal
     * close, which starts no reconnect).
     */
    @Override
    protected void onCleared() {
        reconnectHandler.removeCallbacksAndMessages(null);
        if (su != null) {
            su.closeWS();
        }
    }
}
