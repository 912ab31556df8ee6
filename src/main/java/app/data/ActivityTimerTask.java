/*
 * Runs on a java.util.Timer thread and posts one follow-up action to the UI thread of the activity
 * it holds, chosen by kind. Kinds 0 and 1 cancel the task before posting, so a repeating schedule
 * stops. Kind 2 and any other value leave it scheduled.
 */
package app.data;

import androidx.appcompat.app.AppCompatActivity;

import emb.remuc.MyRemucLogin;
import emb.remuc.Remuc;
import emb.remuc.TicketList;
import emb.remuc.WorkFormView;

import java.util.TimerTask;

public final class ActivityTimerTask extends TimerTask {
    public final int kind;
    public final AppCompatActivity activity;

    public ActivityTimerTask(final AppCompatActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Kind must match the activity's class or the cast fails on the timer thread: 0 needs
        // MyRemucLogin, 1 Remuc, 2 TicketList, any other value WorkFormView.
        switch (kind) {
            case 0:
                cancel();
                ((MyRemucLogin) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MyRemucLogin) activity).setLinkOpened(false);
                    }
                });
                break;
            case 1: {
                cancel();
                final Remuc remuc = (Remuc) activity;
                // Cleared here on the timer thread, before finishRefresh runs on the UI thread.
                remuc.refreshTimer = null;
                remuc.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remuc.finishRefresh();
                    }
                });
                break;
            }
            case 2: {
                // No cancel here, so on a repeating schedule releaseToast is posted on every run.
                final TicketList ticketList = (TicketList) activity;
                ticketList.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ticketList.releaseToast();
                    }
                });
                break;
            }
            default: {
                final WorkFormView workForm = (WorkFormView) activity;
                workForm.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        workForm.releaseToast();
                    }
                });
                break;
            }
        }
    }
}
