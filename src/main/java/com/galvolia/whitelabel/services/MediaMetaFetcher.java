/*
 * Finds the title now playing on a streaming server by scraping the server's HTML status page with
 * Jsoup, and posts that title as a MetaFetcherEvent. onHandleIntent reads the stream address from
 * the intent and calls the root-page scraper. Every scraper rebuilds the server's base address
 * from the protocol, host and portOf. A ShoutCast index-page scraper falls back to the root page
 * when it fails, and an IceCast scraper reads status.xsl. Results reach the bus through post,
 * which runs on mHandler.
 */
package com.galvolia.whitelabel.services;

import android.content.Intent;

import com.galvolia.whitelabel.events.MetaFetcherEvent;
import com.galvolia.whitelabel.utils.LogUtils;

import java.io.IOException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MediaMetaFetcher extends BaseIntentService {

    /**
     * Intent extra that holds the stream address; an intent without it does nothing.
     */
    public static final String URL_KEY = "URL_KEY";
    /**
     * A second intent that arrives while a fetch is running is dropped, not queued. The flag is
     * cleared afterwards because only IOException can escape the call, and that is caught.
     */
    private static boolean isRunning = false;

    public MediaMetaFetcher() {
        super("MediaMetaFetcher");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(URL_KEY);
        if (url != null && !isRunning) {
            isRunning = true;
            try {
                getMediaNameFromShoutCastRoot(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            isRunning = false;
        }
    }

    private void getMediaNameFromShoutCast(String url) throws IOException {
        try {
            URL u = new URL(url);
            StringBuilder sb = new StringBuilder();
            sb.append(u.getProtocol()).append("://").append(u.getHost()).append(":").append(portOf(u)).append("/index.html?sid=1");
            url = sb.toString();
            Document doc = Jsoup.connect(url).get();
            // Picks anchors whose href is exactly currentsong?sid=1; the text of the last match is
            // taken as the title.
            Elements songLinks = doc.select("a[href=currentsong?sid=1]");
            if (songLinks != null && songLinks.size() != 0) {
                LogUtils.v("header  " + songLinks.last().text());
                post(new MetaFetcherEvent(songLinks.last().text()));

            }
        } catch (Exception ex) {
            // Fall back to the server's root status page
            try {
                // url already holds the index-page address here, but the root scraper keeps only
                // protocol, host and port, so that path is dropped.
                getMediaNameFromShoutCastRoot(url);
            } catch (Exception e2) {
                throw new IOException();
            }
        }
    }

    private void getMediaNameFromShoutCastRoot(String url) throws IOException {
        try {
            URL u = new URL(url);
            StringBuilder sb = new StringBuilder();
            sb.append(u.getProtocol()).append("://").append(u.getHost()).append(":").append(portOf(u));
            Document doc = Jsoup.connect(sb.toString()).get();
            // Takes the cells of the last row in the elements that follow each table; the last
            // cell holds the title. If nothing matches, last() yields null and the resulting
            // exception becomes the IOException below.
            Elements table = doc.select("table").next().select("tr").last().select("td");

            if (table != null && table.size() != 0) {
                LogUtils.v("header  " + table.last().text());
                post(new MetaFetcherEvent(table.last().text()));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            throw new IOException();
        }
    }

    private void getMediaNameFromIceCast(String url) throws IOException {
        try {
            URL u = new URL(url);
            StringBuilder sb = new StringBuilder();
            sb.append(u.getProtocol()).append("://").append(u.getHost()).append(":").append(portOf(u)).append("/status.xsl");
            Document doc = Jsoup.connect(sb.toString()).get();
            // The cell four ancestors up holds one mount's block; its text must contain the
            // stream's path, such as /live.
            Elements elements = doc.select("td:contains(Current Song)");
            if (elements != null && elements.size() != 0) {
                // Only take the song listed in the block of the requested mount point
                for (Element e : elements) {
                    if (e.parent().parent().parent().parent().text().contains(u.getPath())) {
                        LogUtils.v("header test " + e.nextElementSibling().text());
                        post(new MetaFetcherEvent(e.nextElementSibling().text()));
                        return;
                    }
                }
            }
            // Second layout: the label is Currently playing:, and the mount block sits five levels
            // up.
            elements = doc.select("td:contains(Currently playing:)");
            if (elements == null || elements.size() == 0) {
                return;
            }
            for (Element e : elements) {
                if (e.parent().parent().parent().parent().parent().text().contains(u.getPath())) {
                    LogUtils.v("header test " + e.nextElementSibling().text());
                    post(new MetaFetcherEvent(e.nextElementSibling().text()));
                    break;
                }
            }
        } catch (Exception ex) {
            throw new IOException();
        }

    }

    // A stream address without a port uses its scheme's default port.
    private static int portOf(URL u) {
        return u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
    }

    private void post(final MetaFetcherEvent event) {
        // Bus subscribers get the event on mHandler's thread rather than the worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBus.post(event);
            }
        });
    }
}
