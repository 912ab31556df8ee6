package emb.remuc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import app.data.ControlBlock;
import app.data.DeviceModel;
import app.data.RemuDatabase;
import app.data.TimerButton;
import app.data.TimerData;

/*
 * This class implements what happens, if the alarm for turning a control on or off is triggered.
 */
public class TimerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		//get extras of the request
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		//Ids of the control and timer this alarm belongs to
		int controlId = extras.getInt("controlId");
		int timerId = extras.getInt("timerId");
		//Get the control this action is associated with
		RemuDatabase store = ((RemucApp)context.getApplicationContext()).deviceStore;
		TimerButton control = null;
		// Keeps the first control found with this id across all devices.
		for (DeviceModel device : store.getDevices())
			control = control != null ? control : store.getControl(device, controlId);
		//If we got the switchOff event		
		if (action.equals("switchOff")) {
			if (control == null)
				return;
			ControlBlock entry = control.currentEntry;
			// Only an entry in state 1 is reverted to its previous state.
			if (entry.state == 1) {
				//Power off this control immediately
				control.updateEntry(entry.prevState, true);
			}
		}
		//If we got the switchOn event
		else if (action.equals("switchOn")) {
			if (control == null)
				return;
			ArrayList<TimerData> timers = ((RemucApp)context.getApplicationContext()).deviceStore.getTimers(controlId);
			TimerData timer = null;
			//Get the timer associated with this event
			for (int i = 0; i < timers.size(); i++)	{
				// If several timers share the key, the last one in the list wins.
				timer = (timers.get(i).key == timerId) ? timers.get(i) : timer;
			}
			//The timer was found
			if (timer != null)	{
				//Get the time for this timer, and set the control value
				Date timerTime = timer.duration;
				// Only the hours and minutes of the duration count; seconds are dropped. For
				// example, 1:30 gives 5400 seconds.
				int timeout = timerTime.getHours() * 3600 + (timerTime.getMinutes() * 60);
				// The target time is in epoch seconds, so milliseconds are divided by 1000.
				control.setTargetTime(true, System.currentTimeMillis() / 1000 + timeout);
			}
			//Switch the control on, if it is off
			if (control.currentEntry.state == 0)	{
				// The click is sent only when the control is off.
				control.handleCommand("click");
			}
		}
		//Don't pass this event to other receivers
		this.abortBroadcast();
	}

}
