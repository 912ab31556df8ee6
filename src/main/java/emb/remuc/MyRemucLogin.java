/*
 * Shows a login code fetched from the server, together with a link that carries the code, and
 * marks the code expired when its validity ends. onCreate queues request 28 with this activity as
 * callback. handleMessage formats the returned code, rebuilds the link and turns "expiration"
 * seconds into an absolute expirationTime. scheduleExpiry then arms a Timer that runs
 * ActivityTimerTask at that time. expirationTime survives recreation through the "exptime"
 * saved-state key: the timer is dropped when state is saved and re-armed in onResume. Failures and
 * expiry reveal the refresh button, and onClick queues the same request again.
 */
package emb.remuc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;

import insets.InsetsListener;

import java.util.Calendar;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.ActivityTimerTask;
import app.data.LinkSpan;
import app.data.RemoteRequestQueue;
import app.data.RequestState;
import app.data.ServerRequest;

public class MyRemucLogin extends AppCompatActivity implements Handler.Callback, View.OnClickListener {
	/**
	 * Stays -1 unless the intent supplies "deviceId".
	 */
	public int deviceId = -1;
	public RemoteRequestQueue connection = null;
	public Timer expiryTimer = null;
    /**
     * Absolute time in epoch milliseconds; 0 means no code has been received yet.
     */
    public long expirationTime = 0;
    public boolean linkOpened = false;
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_remuc_login);
		this.setTitle(" " + this.getResources().getString(R.string.my_remuc));

		final var rootLayout = findViewById(R.id.my_remuc_login);
		final var listener = new InsetsListener(16);
		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, listener);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			deviceId = bundle.getInt("deviceId");
		}

		final var baseApplication = (RemucApp) this.getApplication();
		connection = baseApplication.client;

		if (connection != null) { 
			connection.enqueue(deviceId, -1, 28, "", this);
		}

		var refreshBtn = (Button) findViewById(R.id.refreshCode);
		refreshBtn.setOnClickListener(this);

		showLoginInfo("");

		if (savedInstanceState != null)
			expirationTime = savedInstanceState.getLong("exptime");
	}

	/**
	 * Opening the link uses the code; false means its validity ran out, and the code is shown
	 * expired.
	 */
	public final void setLinkOpened(final boolean linkOpened) {
		// Setting true only records the flag; only false changes the screen.
		this.linkOpened = linkOpened;
		if (!linkOpened)
			showRefreshButton(true);
	}

	public final void showRefreshButton(final boolean loginCodeExpired) {
		// Login code expired, prompt for getting a new one.
		if (loginCodeExpired) {
			final var codeNumber = (TextView) findViewById(R.id.myRemucLoginCode);
			// The message is shown at 20 dip, smaller than the 30 dip used for a code.
			codeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			codeNumber.setText(getResources().getString(R.string.codeExpired));
		}
		// Let the user request a new code or retry the connection.
		var refreshBtn = (Button) findViewById(R.id.refreshCode);
		// Expiry shows "refresh"; a connection failure (false) shows "retry".
		refreshBtn.setText(getResources().getString(loginCodeExpired ? R.string.refresh: R.string.retry));
		refreshBtn.setVisibility(View.VISIBLE);
	}

    /**
     * Runs ActivityTimerTask at expirationTime, e.g. 90 s ahead gives a 90000 ms delay. Nothing is
     * scheduled when the time is still 0; when it has passed, the code is shown expired. Any
     * earlier timer is cancelled so at most one task is pending.
     */
    public final void scheduleExpiry() {
        final var cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        if (now < expirationTime) {
            if (expiryTimer != null) {
                // Remove previous possible expiry task.
                expiryTimer.cancel();
                expiryTimer.purge();
                expiryTimer = null;
            }
            // A fresh Timer is needed each time because a cancelled Timer accepts no new tasks.
            expiryTimer = new Timer();
            final var mTask = new ActivityTimerTask(this, 0);
            expiryTimer.schedule(mTask, expirationTime - now);
        } else if (expirationTime != 0) {
            // Reached when resuming after the time has passed, so the code is shown expired at
            // once.
            setLinkOpened(false);
        }
    }

	public final void showLoginInfo(final String codeStr) {
		final var infoText = (TextView) findViewById(R.id.myRemucLoginInfo);
		var content = getResources().getString(R.string.LogInToServiceInfo);
		// onCreate passes an empty code, so the link first carries an empty codelogin parameter
		// until a code arrives.
		content += " <a href=\"" + getResources().getString(R.string.myRemucUrl) + "&codelogin=" + codeStr+ "\">" + getResources().getString(R.string.myRemucUrlVisible) + "</a>";
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence sequence = Html.fromHtml(content);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		int textLength = sequence.length();
		URLSpan[] urls = strBuilder.getSpans(0, textLength, URLSpan.class);
		// Each URLSpan is swapped for a LinkSpan over the same range with the same flags, so
		// clicks go through LinkSpan, which gets this activity.
		for (URLSpan span : urls) {
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			final var linkSpan = new LinkSpan(this, span);
			strBuilder.setSpan(linkSpan, start, end, flags);
			// Removing the original leaves LinkSpan as the only click target for that range.
			strBuilder.removeSpan(span);
		}
		infoText.setText(strBuilder);
	}

	@Override
	public final void onResume() {
		super.onResume();
		scheduleExpiry();
	}

    @Override
    public final void onSaveInstanceState(Bundle outState) {
		// The pending task is dropped before saving so it cannot fire for this instance; the saved
		// time lets the new instance re-arm in onResume.
		if (expiryTimer != null) {
			expiryTimer.cancel();
			expiryTimer.purge();
			expiryTimer = null;
		}
        outState.putLong("exptime", expirationTime);
		super.onSaveInstanceState(outState);
    }

	@Override
	public final void onDestroy() {
		if (expiryTimer != null)
			expiryTimer.cancel();
		super.onDestroy();
	}

	@Override
	public final boolean handleMessage(final Message msg) {
		if (msg != null) {
			// A message without a ServerRequest object falls through to return false.
			final var request = (ServerRequest) msg.obj;
			if (request != null) {
				final var codeNumber = (TextView) findViewById(R.id.myRemucLoginCode);
				if (request.state == RequestState.MYREMUC_CODE_FAILED) {
					// Failed to connect to server.
					codeNumber
						.setText(getResources().getString(R.string.connection_error));
					this.showRefreshButton(false);
					return true;
				} else {
					final var responseStr = request.getResponse();
                    try {
                        final var jsonResponse = new JSONObject(responseStr);
						codeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
						final String codeStr = jsonResponse.getString("code"); 
						// Splits the code after four characters, e.g. "12345678" is shown as "1234
						// 5678".
						var decoratedStr = codeStr.substring(0, 4) + " "; 
						decoratedStr += codeStr.substring(4, codeStr.length());
                        codeNumber.setText(decoratedStr);
						// The link gets the raw code without the added space.
						showLoginInfo(jsonResponse.getString("code"));
                        var validityTimeInSeconds = jsonResponse.getInt("expiration");
                        var cal = Calendar.getInstance();
                        // E.g. an expiration of 120 gives now plus 120000 ms.
                        cal.add(Calendar.SECOND, validityTimeInSeconds);
                        expirationTime = cal.getTimeInMillis();
                        scheduleExpiry();
                        return true;
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        // A malformed response is still reported as handled.
                        return true;
                    }
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.refreshCode) {
			final var codeNumber = (TextView) findViewById(R.id.myRemucLoginCode);
			codeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			codeNumber.setText(getResources().getString(R.string.mainPage_loading));
			// The button stays hidden until a failure or expiry shows it again.
			v.setVisibility(View.GONE);
			connection.enqueue(deviceId, -1, 28, "", this);
		}
	}
}
