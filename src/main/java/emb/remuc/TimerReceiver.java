package emb.remuc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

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
		d control = ((RemucApp)context.getApplicationContext()).b().a(null, controlId);
		//If we got the switchOff event		
		if (action.equals("switchOff")) {
			String msg = "Action: " + action + " ControlId: " + controlId + " TimerId: " + timerId;
			if (control == null)
				return;
			bd device = control.a();
			if (device.h() == 1) {
				//Power off this control immediately
				control.a(device.g(), true);
			}
		}
		//If we got the switchOn event
		else if (action.equals("switchOn")) {
			String msg = "Action: " + action + " ControlId: " + controlId + " TimerId: " + timerId;
			if (control == null)
				return;
			ArrayList<f> timers = control.k();
			f timer = null;
			//Get the timer associated with this event
			for (int i = 0; i < timers.size(); i++)	{
				timer = (timers.get(i).e() == timerId) ? timers.get(i) : timer;
			}
			//The timer was found
			if (timer != null)	{
				//Get the time for this timer, and set the control value
				Date timerTime = timer.c(); 
				int timeout = timerTime.getHours() * 3600 + (timerTime.getMinutes() * 60);
				control.a(timeout, true);
				timer.f();
			}
			//Switch the control on, if it is off
			if (control.a().h() == 0)	{
				control.a("click", 1);
			}
		}
		//Don't pass this event to other receivers
		this.abortBroadcast();
	}

}
