/*
 * Checks DXCaptchaView, placed under view id 12 through AppHost lines. Once solve() has run,
 * setting the appid prop sends a DXEvent whose text begins with that id, or with a fixed id when
 * the prop is empty. Without solve(), the same prop only logs a failure. Links the view follows
 * load in the same view.
 */
package com.zallelia.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dingxiang.mobile.captcha.DXCaptchaView;
import com.zallelia.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DXCaptchaViewTest {
    private AppHost host;
    private DXCaptchaView view;

    @Before
    public void startWithAView() throws Exception {
        host = AppHost.start();
        // Lines the view logs under this tag print to the host output, which is where
        // failedVerificationOnlyLogs reads its "Verify Failed." line.
        host.run("log DXCaptchaView");
        host.run("view DXCaptchaView 12");
        view = (DXCaptchaView) host.frontActivity().findViewById(12);
    }

    @Test
    public void solvedCaptchaSendsItsTokenForTheAppIdOrTheFixedIdAsDXEvent() throws Exception {
        view.solve();
        host.run("prop 12 appid \"app-42\"");
        String event = host.output.get(host.output.size() - 1);
        assertTrue(event, event.startsWith("event DXEvent \"app-42:"));
        view.solve();
        // An empty app id does not leave an empty prefix; the event falls back to the fixed id.
        host.run("prop 12 appid \"\"");
        event = host.output.get(host.output.size() - 1);
        assertTrue(event, event.startsWith("event DXEvent \"YOUR_DX_CAPTCHA_APP_ID:"));
    }

    @Test
    public void failedVerificationOnlyLogs() throws Exception {
        host.run("prop 12 appid \"app-42\"");
        assertEquals("log I/DXCaptchaView: Verify Failed.", host.output.get(host.output.size() - 1));
        assertFalse(host.output.toString().contains("event "));
    }

    @Test
    public void linksFollowedInsideTheCaptchaStayInTheSameView() throws Exception {
        host.run("prop 12 appid \"app-42\"");
        WebView webView = view;
        // A true return means the client handled the link itself, and the last loaded URL shows it
        // went into this same view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/help"));
        assertEquals("https://localhost/help", shadowOf(webView).getLastLoadedUrl());
    }
}
