package com.zallelia;

import example.analytics.AnalyticsServer;

import java.util.Map;

/**
 * The analytics area's script line: analytics-server starts the analytics server's replacement on
 * this machine, which prints each upload it takes (analytics-upload, analytics-event lines).
 */
final class AnalyticsLines {

    private AnalyticsLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        // The server prints through the host, so its upload lines land in the host's output in
        // order.
        lines.put("analytics-server", (host, args) -> AnalyticsServer.start(host::print));
    }
}
