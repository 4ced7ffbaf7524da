/*
 * Holds one trade idea as eighteen public strings that CardsFragment.getInfoJSON copies from one
 * server JSON element. The adapter reads pair, trade_type, timestamp, comment and type, and
 * CardInfo receives the whole object through STORAGE.cardInfo. No value is checked or converted
 * here.
 */
package com.sytaria.ui.cards;

public class cards {
    public String id;

    public String pair;
    public String timeframe;
    public String stoploss;
    public String takeprofit;
    public String takeprofit2;
    public String takeprofit3;
    public String entry;
    public String master_name;
    public String page;
    public String comment;
    public String trade_type;
    public String image;
    public String symbol_name;
    public String timestamp;
    public String status;
    public String type;
    public String master_display_name;


    /**
     * Every parameter is a String, so swapped arguments still compile; each call must keep exactly
     * this order.
     */
    public cards(String id, String pair, String timeframe, String stoploss, String takeprofit, String takeprofit2, String takeprofit3, String entry, String master_name, String page, String comment, String trade_type, String image, String symbol_name, String timestamp, String status, String type, String master_display_name) {
        this.id = id;
        this.pair = pair;
        this.timeframe = timeframe;
        this.stoploss = stoploss;
        this.takeprofit = takeprofit;
        this.takeprofit2 = takeprofit2;
        this.takeprofit3 = takeprofit3;
        this.entry = entry;
        this.master_name = master_name;
        this.comment = comment;
        this.page = page;
        this.trade_type = trade_type;
        this.image = image;
        this.symbol_name = symbol_name;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.master_display_name = master_display_name;

    }
}
