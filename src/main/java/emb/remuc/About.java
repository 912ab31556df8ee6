package emb.remuc;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.ViewCompat;

import insets.InsetsListener;

import java.util.Objects;

public class About extends AppCompatActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		final Toolbar mToolbar = findViewById(R.id.toolbar_about);
		this.setSupportActionBar(mToolbar);
		final var actionBar = this.getSupportActionBar();
		// Throws at once if no action bar was installed, so setTitle is never called on null.
		Objects.requireNonNull(actionBar);
		actionBar.setTitle(this.getResources().getString(R.string.about_remuc));

		final var rootLayout = findViewById(R.id.wrapper_about_activity);
		final var listener = new InsetsListener(15);
		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, listener);

		final var copyrightText = (TextView) findViewById(R.id.copyright);
		var tmpStr = getResources().getString(R.string.copyright2);
		// The resource text carries a "%year_owner" token that is swapped for a literal owner
		// line; if the token is absent the text is shown unchanged.
		tmpStr = tmpStr.replace("%year_owner", "2025 Example Devices Ltd");
		copyrightText.setText(tmpStr);

		final var pp = (TextView) findViewById(R.id.privacy_policy);
		// The href comes from a string resource and the visible text from another, so both can be
		// localized separately.
		final var tmpSpan = Html.fromHtml("<a href=\"" +
			this.getResources().getString(R.string.pp_link) + "\">" +
			this.getResources().getString(R.string.privacy_policy) + "</a> ");
		pp.setText(tmpSpan);
		// Without a movement method the anchor renders as styled text but does not react to taps.
		pp.setMovementMethod(LinkMovementMethod.getInstance());

		final var tos = (TextView) findViewById(R.id.tos);
		tos.setText(Html.fromHtml("<a href=\"" +
			this.getResources().getString(R.string.tos_link) + "\">" + this.getResources().getString(R.string.terms_of_use) + "</a> "));
		tos.setMovementMethod(LinkMovementMethod.getInstance());

		final var zxing = (TextView) findViewById(R.id.zxing_link);
		zxing.setText(Html.fromHtml("<a href=\"" + "https://github.com/zxing/zxing" + "\">" +
			this.getResources().getString(R.string.aboutPage_Zxing) + "</a> "));
		zxing.setMovementMethod(LinkMovementMethod.getInstance());

		final var apache = (TextView) findViewById(R.id.apache_link);
		apache.setText(Html.fromHtml("<a href=\"" + "http://www.apache.org/licenses/LICENSE-2.0.html" + "\">" +
			this.getResources().getString(R.string.aboutPage_Apache) + "</a> "));
		apache.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
