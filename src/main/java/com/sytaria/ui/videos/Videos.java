package com.sytaria.ui.videos;

/**
 * One video entry from the server: its title and the url that its row loads.
 */
public class Videos {
    private String title;
    private String url;

    Videos(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getLink() {
        return url;
    }
}
