/*
 * Lists tickets for one device and fleet. onCreate reads ids and names from the intent and looks
 * up the device and the shared request queue. onResume shows the progress view, draws rows from
 * data already held, enqueues a ticket-list request with this activity as callback, and starts a
 * timer firing every 60 s after a first 60 s delay; onPause cancels it. handleMessage stores the
 * returned array and rebuilds the rows through populateTickets. Tapping a row opens TicketInfo for
 * a result, and an OK result is passed straight to this activity's caller before it finishes.
 */
package emb.remuc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ActivityTimerTask;
import app.data.DeviceModel;
import app.data.RemoteRequestQueue;
import app.data.RequestState;
import app.data.ServerRequest;

public class TicketList extends AppCompatActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Request code for TicketInfo; onActivityResult forwards only results that carry it.
     */
    public final static int REQUEST_TICKET = 0;

    public int deviceId = -1, fleetId = -1;
    public JSONArray tickets = null;
    /**
     * Parsed from the "currentTicket" extra; it stays null if that extra is not valid JSON, and
     * then no highlighted row appears.
     */
    public JSONObject currentTicket = null;
    /**
     * compNames is kept as the raw JSON string and passed unchanged to TicketInfo.
     */
    public String ticketListName, compNames;
    public DeviceModel deviceModel = null;
    public RemoteRequestQueue requestQueue = null;
    public Timer refreshTimer;
    public LinearLayout progressView;
    public boolean hasActiveEvent = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_list);
        progressView = (LinearLayout) findViewById(R.id.progress);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceId = extras.getInt("deviceId");
            fleetId = extras.getInt("fleetId");
            ticketListName = extras.getString("ticketListName");
            compNames = extras.getString("compNames");
            hasActiveEvent = extras.getBoolean("hasActiveEvent");
            try {
                currentTicket = new JSONObject(extras.getString("currentTicket"));
            } catch (JSONException e) {
                // No ticket is currently active
            }
            // Invalid ids finish the screen before deviceModel and requestQueue are set.
            if (deviceId < 0 || fleetId < 0) {
                finish();
                return;
            }
        }
        setTitle(" " + ticketListName.replace(":", ""));
        deviceModel = ((RemucApp) getApplication()).deviceStore.getDevice(deviceId);
        requestQueue = ((RemucApp) getApplication()).client;
        ((RemucApp) getApplication()).currentActivity = this;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Progress stays visible until currentTicket or a server response gives populateTickets
        // something to show.
        progressView.setVisibility(View.VISIBLE);
        populateTickets();

        getLocalClassName();
        requestQueue.enqueue(deviceModel.deviceId, fleetId, 25, "", this);

        // A new Timer each resume is needed, because a Timer cancelled in onPause cannot schedule
        // tasks again.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new ActivityTimerTask(TicketList.this, 2), 60000, 60000);
    }

    // The timed refresh: asks the server for the ticket list again.
    public final void releaseToast() {
        requestQueue.enqueue(deviceModel.deviceId, fleetId, 25, "", this);
    }

    @Override
    public final void onPause() {
        // purge drops the cancelled tasks from the timer's queue.
        refreshTimer.cancel();
        refreshTimer.purge();
        ((RemucApp) getApplication()).currentActivity = null;
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ticket chosen in TicketInfo arrives in data, and this screen hands it unchanged to
        // whoever opened the list.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TICKET) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof LinearLayout) {
            // Tag -1 marks the current-ticket row, and any other tag is an index into tickets;
            // populateTickets sets both.
            int ticketIndex = (Integer) v.getTag();
            try {
                JSONObject ticket = ticketIndex == -1 ? currentTicket : tickets.getJSONObject(ticketIndex);
                Intent intent = new Intent(this, TicketInfo.class);
                intent.putExtra("ticketJson", ticket.toString());
                intent.putExtra("compNames", compNames);
                intent.putExtra("hasActiveEvent", hasActiveEvent);
                startActivityForResult(intent, REQUEST_TICKET);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds all rows on each call, first the current ticket tagged -1 and coloured light blue,
     * then one row per entry of tickets tagged with its index. The progress view is hidden as soon
     * as either source is non-null. A JSONException stops adding rows but keeps those already
     * added.
     */
    public final void populateTickets() {
        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final LinearLayout ticketsLayout = (LinearLayout) findViewById(R.id.tickets);
        ticketsLayout.removeAllViews();

        try {
            if (currentTicket != null) {
                progressView.setVisibility(View.GONE);
                View v = inflater.inflate(R.layout.ticket_row, ticketsLayout, false);
                v.setTag(-1);
                v.setOnClickListener(TicketList.this);
                TextView title = (TextView) v.findViewById(R.id.title_text);
                title.setText(currentTicket.getString("firstText"));
                title.setTextColor(getResources().getColor(R.color.remuc_blue_light));
                TextView subtitle = (TextView) v.findViewById(R.id.subtitle_text);
                subtitle.setText(currentTicket.getString("secondText"));
                subtitle.setTextColor(getResources().getColor(R.color.remuc_blue_light));
                TextView subtitle2 = (TextView) v.findViewById(R.id.subtitle2_text);
                subtitle2.setText(currentTicket.getString("thirdText"));
                subtitle2.setTextColor(getResources().getColor(R.color.remuc_blue_light));
                ticketsLayout.addView(v);
            }
            if (tickets != null) {
                progressView.setVisibility(View.GONE);
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.getJSONObject(i);
                    View v = inflater.inflate(R.layout.ticket_row, ticketsLayout, false);
                    v.setTag(i);
                    v.setOnClickListener(TicketList.this);
                    TextView title = (TextView) v.findViewById(R.id.title_text);
                    title.setText(ticket.getString("firstText"));
                    TextView subtitle = (TextView) v.findViewById(R.id.subtitle_text);
                    subtitle.setText(ticket.getString("secondText"));
                    TextView subtitle2 = (TextView) v.findViewById(R.id.subtitle2_text);
                    subtitle2.setText(ticket.getString("thirdText"));
                    ticketsLayout.addView(v);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        ServerRequest req = (ServerRequest) msg.obj;
        if (req.state == RequestState.TICKETLIST_COMPLETE) {
            try {
                // If parsing fails, tickets keeps its previous array and the rows are rebuilt from
                // that.
                tickets = new JSONArray(req.response);
                LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
                // Example: an empty server list hides the placeholder while a current ticket
                // exists, and shows it only when there is no current ticket either.
                if (tickets.length() == 0 && currentTicket == null) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    empty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            populateTickets();
        }
        // Messages in any other state are consumed without action.
        return true;
    }
}
