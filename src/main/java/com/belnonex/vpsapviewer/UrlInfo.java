/*
 * Holds one URL's address, display name, date and shortened form in final fields set by the
 * constructor.
 */
package com.belnonex.vpsapviewer;

import java.util.Date;

class UrlInfo {
    public final String url;
    public final String name;
    public final Date date;
    public final String shortenedUrl;

    public UrlInfo(String url, String name, Date date, String shortenedUrl) {
        this.url = url;
        this.name = name;
        this.date = date;
        this.shortenedUrl = shortenedUrl;
    }
}
