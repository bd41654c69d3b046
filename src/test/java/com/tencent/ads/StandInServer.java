package com.tencent.ads;

import com.tencent.ads.utility.RequestUrlHelper;

import org.junit.rules.ExternalResource;

import java.util.List;

import stubs.AdServer;

/** Starts the ad server stand-in around each test and points the library at it. */
public class StandInServer extends ExternalResource {
    private AdServer server;

    @Override
    protected void before() throws Exception {
        server = AdServer.start();
        RequestUrlHelper.setServerUrl(server.url());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String url() { return server.url(); }
    public List<String> requests() { return server.requests(); }
    public void stop() { server.stop(); }
}
