/*
 * Clickable span for MyRemucLogin text. A tap opens the wrapped URLSpan's URL with an ACTION_VIEW
 * intent started from the login activity. It then sets the link-opened flag that ActivityTimerTask
 * kind 0 resets.
 */
package app.data;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import emb.remuc.MyRemucLogin;

public final class LinkSpan extends ClickableSpan {
       public final MyRemucLogin login;
        public final URLSpan span;

        public LinkSpan(final MyRemucLogin login, final URLSpan span) {
            this.login = login;
            this.span = span;
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(span.getURL());
            Intent tab = new Intent(Intent.ACTION_VIEW, uri);
            login.startActivity(tab);
            login.setLinkOpened(true);
        }
}
