package com.ralbevex.bean;

import java.io.Serializable;

/**
 * A picked place: its title, its address text, the city and the district. Serializable, because it
 * is returned through an Intent.
 */
public class Snippet implements Serializable {
    private String title;
    private String snippet;
    private String city;
    private String adName;

    public Snippet(String title, String snippet, String city, String adName) {
        this.title = title;
        this.snippet = snippet;
        this.city = city;
        this.adName = adName;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCity() {
        return city;
    }

    public String getAdName() {
        return adName;
    }
}
