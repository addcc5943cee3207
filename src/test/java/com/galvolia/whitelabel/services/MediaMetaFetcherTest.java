/*
 * Runs the metadata service under Robolectric against local HTTP servers and collects every
 * MetaFetcherEvent name posted on the shared bus. Each test starts the service with intents that
 * carry page URLs, polls until a title arrives, and asserts that exactly one expected name was
 * posted. The test registers on the bus before each test and unregisters and stops its servers
 * afterwards.
 */
package com.galvolia.whitelabel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvolia.whitelabel.events.BusProvider;
import com.galvolia.whitelabel.events.MetaFetcherEvent;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaMetaFetcherTest {

    /**
     * Both tests expect the Current Song cell, Artist - Song, to be posted, and not the Stream
     * Title.
     */
    private static final String STATUS_PAGE = "<html><body><table><tr><td>Server Status</td></tr></table>"
            + "<table><tr><td>Stream Title:</td><td>Radio One</td></tr>"
            + "<tr><td>Current Song:</td><td>Artist - Song</td></tr></table></body></html>";

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Subscribe
    public void onMetaFetched(MetaFetcherEvent event) {
        titles.add(event.getMediaName());
    }

    @Before
    public void register() {
        BusProvider.getInstance().register(this);
    }

    @After
    public void unregister() {
        BusProvider.getInstance().unregister(this);
        // A zero delay stops each server at once, so no port stays bound into later tests.
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void postsCurrentSongOfStatusPage() throws Exception {
        Robolectric.buildService(MediaMetaFetcher.class, intentFor(serve(STATUS_PAGE))).create().startCommand(0, 1);
        awaitTitle();
        assertEquals(Collections.singletonList("Artist - Song"), titles);
    }

    @Test
    public void postsNothingWithoutUrlOrRowsAndTakesNextIntent() throws Exception {
        ServiceController<MediaMetaFetcher> service = Robolectric.buildService(MediaMetaFetcher.class).create();
        // Start ids 1 to 3 queue three intents: one with no URL, one with an empty table, then the
        // status page. A single title proves the first two post nothing and the third is still
        // handled.
        service.withIntent(new Intent()).startCommand(0, 1);
        service.withIntent(intentFor(serve("<html><body><table></table><p>Offline</p></body></html>"))).startCommand(0, 2);
        service.withIntent(intentFor(serve(STATUS_PAGE))).startCommand(0, 3);
        awaitTitle();
        assertEquals(Collections.singletonList("Artist - Song"), titles);
    }

    private static Intent intentFor(String url) {
        return new Intent().putExtra(MediaMetaFetcher.URL_KEY, url);
    }

    private String serve(String page) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The declared length is the UTF-8 byte count, which is what gets written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The /stream path still reaches this page because the context at / matches every path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void awaitTitle() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and idles the main looper on each
        // pass so queued events reach the subscriber. It returns silently on timeout and leaves
        // the failure to the assertion.
        for (int i = 0; i < 100 && titles.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
