/*
 * Tests the About screen's links, the web login code screen with its expiry and refresh cycle, and
 * deleting a message from the message list. The login test goes through the activity lifecycle so
 * that expiry is checked on restart. It also empties the server's associations so the request
 * fails and the error path shows.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.data.DeviceModel;

public class InfoScreensTest extends RemucTestBase {
    static final String CODE = "AAAA1111BBBB2222";

    @Test
    public void aboutShowsTitleCopyrightAndLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app.getString(R.string.about_remuc), about.getSupportActionBar().getTitle());
        String copyright = ((TextView) about.findViewById(R.id.copyright)).getText().toString();
        // A four-digit year followed by a holder name.
        assertTrue(copyright.matches("Copyright \\d{4} \\S.*"));
        // links and urls are parallel arrays, so each view's first URLSpan must match the URL at
        // the same index.
        int[] links = {R.id.privacy_policy, R.id.tos, R.id.zxing_link, R.id.apache_link};
        String[] urls = {app.getString(R.string.pp_link), app.getString(R.string.tos_link),
                "https://github.com/zxing/zxing", "http://www.apache.org/licenses/LICENSE-2.0.html"};
        for (int i = 0; i < links.length; i++) {
            Spanned text = (Spanned) ((TextView) about.findViewById(links[i])).getText();
            assertEquals(urls[i], text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        }
    }

    @Test
    public void loginCodeIsShownLinkedAndExpires() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0");
        server.devices.get(CODE).put("codeexpiration", "1");
        ActivityController<MyRemucLogin> controller = Robolectric.buildActivity(MyRemucLogin.class,
                new Intent(app, MyRemucLogin.class).putExtra("deviceId", car.deviceId)).setup();
        MyRemucLogin login = controller.get();
        TextView code = login.findViewById(R.id.myRemucLoginCode);
        // The code is shown as two groups of four digits.
        await(() -> code.getText().toString().matches("\\d{4} \\d{4}"));
        Spanned info = (Spanned) ((TextView) login.findViewById(R.id.myRemucLoginInfo)).getText();
        ClickableSpan link = info.getSpans(0, info.length(), ClickableSpan.class)[0];
        // The link's URL must end with the same code without its space, passed as the codelogin
        // parameter.
        assertTrue(((app.data.LinkSpan) link).span.getURL().endsWith("&codelogin=" + code.getText().toString().replace(" ", "")));

        Button refresh = login.findViewById(R.id.refreshCode);
        assertEquals(View.GONE, refresh.getVisibility());
        // Left while valid and back after the code ran out.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Waits in real time until the stored expiry time has passed while the activity is
        // stopped.
        await(() -> System.currentTimeMillis() > login.expirationTime);
        controller.restart().resume();
        // Expiry is noticed on restart, which swaps the code for the expired text and shows
        // Refresh.
        assertEquals(app.getString(R.string.codeExpired), code.getText().toString());
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(app.getString(R.string.refresh), refresh.getText().toString());

        refresh.performClick();
        await(() -> code.getText().toString().matches("\\d{4} \\d{4}"));
        // The refreshed code runs out again, so the text reverts and Refresh stays visible.
        await(() -> code.getText().toString().equals(app.getString(R.string.codeExpired)));
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // With no associations the server rejects the next code request, so the screen shows the
        // connection error and the button reads Retry.
        server.associations.clear();
        refresh.performClick();
        await(() -> code.getText().toString().equals(app.getString(R.string.connection_error)));
        assertEquals(app.getString(R.string.retry), refresh.getText().toString());
        // Three code requests: the first load and the two refreshes.
        assertEquals(3, server.calls.stream().filter(c -> c.contains("/webclientlogincode")).count());
    }

    @Test
    public void messagesAreListedAndDeletedAtOnce() {
        register();
        // The messages extra is a JSON object that maps message ids to text.
        MessagesView view = Robolectric.buildActivity(MessagesView.class, new Intent(app, MessagesView.class)
                .putExtra("messages", "{\"12\":\"Service due\",\"13\":\"Battery low\"}")).setup().get();
        LinearLayout list = view.findViewById(R.id.messages_layout);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // Row order is not assumed, so the expected id is taken from the first row's text.
        String first = ((TextView) row.findViewById(R.id.message_tv)).getText().toString();
        row.findViewById(R.id.delete_icon).performClick();
        assertEquals(1, list.getChildCount());
        await(() -> app.client.pendingRequests.isEmpty());
        // The delete icon removes the row at once and confirms that message id to the server.
        assertTrue(server.calls.contains("POST /client/CLIENT1/confirmmsg " + (first.equals("Service due") ? "12" : "13")));
    }
}
