/*
 * Dispatches main-thread messages for the role chosen at construction. Role 0 serves a TimerButton
 * and role 1 the Remuc activity; any other role updates home-screen widgets through a Context
 * owner. The owner must be set to the matching type before messages arrive, because handleMessage
 * casts it by role.
 */
package app.data;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import emb.remuc.R;
import emb.remuc.Remuc;
import emb.remuc.RemucApp;
import emb.remuc.RemucWidget;

// Handler for asynchronous timer actions
public final class TimerHandler extends Handler {
    // owner is one of TimerButton, Remuc or Context
    public Object owner;
    // Identifies role of this instance
    public final int role;

    public TimerHandler(int role) {
        super();
        this.role = role;
    }

    /**
     * The looper constructor always gives role 0, which is how TimerButton builds its handler.
     */
    public TimerHandler(Looper looper) {
        super(looper);
        role = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (role) {
            case 0:
                TimerButton b = (TimerButton) owner;
                if (b != null) {
                    switch (msg.what) {
                        // Message 0 carries the command text under the key "msg" in its data
                        // bundle.
                        case 0:
                            final Bundle bundle = msg.getData();
                            String text = bundle.getString("msg");
                            b.handleCommand(text);
                            break;

                        case 2:
                            // Timeout triggered
                            b.scheduleTimeout(0);
                            break;
                    }
                }
                break;

            case 1:
                Remuc r = (Remuc) owner;
                switch (msg.what) {
                    case 0:
                        // event timer
                        DeviceModel device = r.getCurrentDevice();
                        // With GPS state 1, the current device is asked for a GPS refresh instead
                        // of a list reload. Either way, message 0 re-posts itself every 60 s, so
                        // one initial send keeps the timer running.
                        if (device != null && device.gpsState == 1) {
                            device.requestRefresh(-1, "GPS");
                        } else {
                            r.refreshDeviceList(false);
                        }
                        sendEmptyMessageDelayed(0, 60000L);

                        break;

                    case 1:
                        // Activity list refresh trigger
                        r.refreshDeviceList(false);
                        break;

                    case 2:
                        // Network availability change
                        int connState = (Integer) msg.obj;
                        // A connState of -1 shows the no-connection view. A value of 1 makes the
                        // indicator layout visible and starts netAnimRight, once, as tracked by
                        // netIndicatorShown. Any other value clears that flag and reloads the
                        // device list.
                        View fl_nc = r.findViewById(R.id.no_connection);
                        fl_nc.setVisibility(connState == -1 ? View.VISIBLE : View.GONE);

                        if (connState == 1) {
                            if (r.netAnimLeft != null && r.netAnimRight != null) {
                                if (!r.netIndicatorShown) {
                                    r.netIndicatorLayout.setVisibility(View.VISIBLE);
                                    r.netIndicatorLayout.startAnimation(r.netAnimRight);
                                }
                                r.netIndicatorShown = true;
                            }
                        } else {
                            r.netIndicatorShown = false;
                            r.refreshDeviceList(false);
                        }
                        break;
                }
                break;

            default:
                // Widget update handling
                final int what = msg.what;
                Context context = (Context) owner;
                if (what == 0) {
                    // arg1 selects the device whose confirmation request is cleared, and arg2 is
                    // the widget to redraw.
                    DeviceModel confirmDevice = ((RemucApp) context.getApplicationContext()).deviceStore.getDevice(msg.arg1);
                    if (confirmDevice != null) {
                        // Remove confirmation request
                        confirmDevice.setConfirmRequired(false);
                    }
                    RemucWidget.updateWidget(msg.arg2, context, AppWidgetManager.getInstance(context.getApplicationContext()));
                }
                break;
        }
    }
}
