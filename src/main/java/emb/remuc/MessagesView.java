/*
 * Lists messages passed in as a JSON object string in the "messages" extra, one inflated row per
 * key, and lets the user delete rows. A delete enqueues request 14 with the key on the
 * application's shared RemoteRequestQueue, removes the key from the local object and redraws every
 * row.
 */
package emb.remuc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.RemoteRequestQueue;

public class MessagesView extends AppCompatActivity implements View.OnClickListener {
	public RemoteRequestQueue service = null;
	/**
	 * Keys are the message ids sent back to the server on delete, and values are the displayed
	 * texts.
	 */
	public JSONObject messages = null;
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_view);
		setTitle(this.getResources().getString(R.string.messages));

		final var baseApplication = (RemucApp) this.getApplication();
		service = baseApplication.client;

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			final var messagesStr = bundle.getString("messages");
			try {
				messages = new JSONObject(messagesStr);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			// Rows are only drawn when the intent carried extras.
			this.renderMessages();
		}
	}

	public final void renderMessages() {
		final var mainLayout = (LinearLayout) findViewById(R.id.messages_layout);
		// Clearing first keeps a redraw after a delete from duplicating rows.
		mainLayout.removeAllViews();
		final var inflater = LayoutInflater.from(this);
		final var keys = messages.keys();
		while (keys.hasNext()) {
			final var key = keys.next();
			// Inflated with attachToRoot false so the parent's layout params apply, then added
			// explicitly below.
			final var element = inflater.inflate(R.layout.message_row, mainLayout, false);
			final var msg = (TextView) element.findViewById(R.id.message_tv);
			try {
				msg.setText(messages.getString(key));
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			final var deleteIcon = element.findViewById(R.id.delete_icon);
			// The key stored on the tag is how onClick knows which message to delete.
			deleteIcon.setTag(key);
			deleteIcon.setOnClickListener(this);
			mainLayout.addView(element);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.delete_icon) {
			final var key = (String) v.getTag();
			// No callback is passed, so the local list is updated at once without waiting for a
			// server reply.
			service.enqueue(-1, -1, 14, key, null);
			messages.remove(key);
			this.renderMessages();
		}
	}
}
