/*
 * Holds one search result row: the four texts SearchAdapter shows and the card that CardInfo
 * receives on tap.
 */
package com.sytaria.ui.search;

import com.sytaria.ui.cards.cards;

public class SearchItem {
    String pair;
    String master;
    String date;
    String status;
    cards card;

    SearchItem(String pair, String master, String date, String status, cards cardsItem){
        this.pair = pair;
        this.master = master;
        this.date = date;
        this.status = status;
        this.card = cardsItem;
    }
}
