/*
 * Shows one ticket's details from JSON passed in the launching intent. The screen has a title from
 * firstText, single-line rows for secondText and thirdText, the description, one row per named
 * non-empty component value, and the address. The show-location button is made visible only when
 * coordinates are set and not "0.0,0.0", and the start button only when no event is active.
 * Starting returns the ticket JSON with RESULT_OK and finishes, which TicketList passes on to its
 * own caller. A JSONException stops the build and leaves the rows added so far.
 */
package emb.remuc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfo extends AppCompatActivity implements View.OnClickListener {

    /**
     * ticketJson comes from the "ticketJson" extra; compNames maps each key of the ticket's
     * "values" object to the label shown for it.
     */
    public JSONObject ticketJson = null, compNames = null;
    public boolean hasActiveEvent = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_info);

        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                String json = extras.getString("ticketJson");
                ticketJson = new JSONObject(json);
                compNames = new JSONObject(extras.getString("compNames"));
                hasActiveEvent = extras.getBoolean("hasActiveEvent");
            }
            setTitle(" " + ticketJson.getString("firstText"));

            final LinearLayout ticketFields = (LinearLayout) findViewById(R.id.ticketFields);

            TextView field = new TextView(this);
            field.setSingleLine();
            field.setText(ticketJson.getString("secondText"));
            ticketFields.addView(field);

            field = new TextView(this);
            field.setSingleLine();
            field.setText(ticketJson.getString("thirdText"));
            ticketFields.addView(field);

            field = new TextView(this);
            field.setText(ticketJson.getString("description"));
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 20-pixel bottom margin separates the description from the value rows below it.
            lparams.setMargins(0, 0, 0, 20);
            field.setLayoutParams(lparams);
            ticketFields.addView(field);

            // Example: values {"7": true} with compNames {"7": "Done:"} gives the row "Done: "
            // plus the localized yes string. A value of "" or JSON null is skipped.
            Iterator<String> keys = ticketJson.getJSONObject("values").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value whose component has no name gets no row.
                String name = compNames.optString(key, null);
                if (name == null) {
                    continue;
                }
                // Boolean values are shown as the localized yes or no, null as empty and any other
                // value as its text.
                Object componentValue = ticketJson.getJSONObject("values").get(key);
                String cv;
                if (componentValue instanceof Boolean) {
                    if ((Boolean) componentValue) {
                        cv = getResources().getString(R.string.yes);
                    } else {
                        cv = getResources().getString(R.string.no);
                    }
                } else {
                    cv = componentValue == JSONObject.NULL ? "" : componentValue.toString();
                }
                if (cv.length() == 0) {
                    continue;
                }
                field = new TextView(this);
                field.setSingleLine();
                field.setText(name + " " + cv);
                ticketFields.addView(field);
            }
            // getString throws when the "address" key is absent, which ends the build here but
            // keeps the earlier rows.
            if (ticketJson.getString("address").length() > 0) {
                field = new TextView(this);
                field.setSingleLine();
                field.setText("Address: " + ticketJson.getString("address"));
                ticketFields.addView(field);
            }

            // The pair "0.0,0.0" counts as no location, and onClick applies the same rule.
            if (ticketJson.getString("coordinates").length() > 0 && !ticketJson.getString("coordinates").equals("0.0,0.0")) {
                Button showLocation = (Button) findViewById(R.id.show_location);
                showLocation.setVisibility(View.VISIBLE);
                showLocation.setOnClickListener(this);
            }

            Button startTicket = (Button) findViewById(R.id.start_ticket);
            if (!hasActiveEvent) {
                startTicket.setVisibility(View.VISIBLE);
                startTicket.setOnClickListener(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.show_location) {
                String coords = ticketJson.getString("coordinates");
                if (coords.equals("0.0,0.0")) {
                    coords = "";
                }
                String addr = ticketJson.getString("address");
                String uri;
                // Example: coords "1.5,2.5" with address ADDR give "geo:0,0?q=1.5,2.5(ADDR)", so
                // the address labels the pin. If one of them is empty, the other is used alone,
                // for example "geo:0,0?q=ADDR".
                if (coords.length() > 0 && addr.length() > 0) {
                    uri = String.format(Locale.getDefault(), "geo:0,0?q=%s(%s)", coords, addr);
                } else {
                    uri = String.format(Locale.getDefault(), "geo:0,0?q=%s%s", coords, addr);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ((RemucApp) getApplicationContext()).showToast("Maps not found");
                }
            } else if (v.getId() == R.id.start_ticket) {
                Intent data = new Intent();
                // The caller reads the chosen ticket back from the "ticket" extra as a JSON
                // string.
                data.putExtra("ticket", ticketJson.toString());
                setResult(RESULT_OK, data);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
