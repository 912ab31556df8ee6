package emb.remuc;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;

import app.data.DeviceModel;
import app.data.ServerReplyTask;

/*
 * This class handles all C2DM requests and associated messages.
 */
public class C2DMReceiver extends BroadcastReceiver{
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String body = "";
		String id = "";
		// Only the C2DM receive action is handled here; any other action this receiver gets is
		// ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			body = intent.getExtras().getString("body");
			id = intent.getExtras().getString("id");
			if ((body != null) && (id != null)) {
				 if (body.startsWith("REMU ")) {
					 // Strip the five-character "REMU " prefix so the command checks below match
					 // with or without it.
					 body = body.substring(5);
				 }
				 //Request to un/associate a new device 
				 if (body.startsWith("ASSOCREQ")) {
					 ((RemucApp)context.getApplicationContext()).client.enqueue(-1, -1, 16, "", null);
				 }
				 else {
					 //Result of an association
					 if (body.startsWith("ASSOCRESULT")) {
						 // The serial is everything after the first space, e.g. "ASSOCRESULT 123"
						 // gives "123"; with no space the whole body is used.
						 String serial = body.substring(body.indexOf(" ") + 1);
						 //Get the device with this serial
						 ArrayList<DeviceModel> tmp = ((RemucApp)context.getApplicationContext()).deviceStore.findDevices(serial);
						 //If we found this device
						 if ((tmp != null) && (tmp.size() > 0)) {
							 // Only the first device matching the serial is marked.
							 DeviceModel device = tmp.get(0);
							 //Mark the device as associated
							 if (device != null) {
								 device.server.enqueue(device.deviceId, -1, 9, "", device);
							 }
						 }
					 }
					 //The association is completed, remove the notification
					 else if (body.startsWith("ASSOCDONE")) {
						 // Removes the notification posted with id 1.
						 notificationManager.cancel(1);
					 }
					 //The client wants the messages for the current day
					 else if (body.startsWith("MESSAGES")) {
						 RemucApp app = (RemucApp)context.getApplicationContext();
						 app.client.enqueue(-1, -1, 13, "", (Handler.Callback) app.currentActivity);
					 }
					 //The server wants to display a customized message on the fleetpage display of this remote
					 else if (body.startsWith("FLEETPAGE")) {
						 RemucApp app = (RemucApp)context.getApplicationContext();
						 if (app != null) {
							 ArrayList<DeviceModel> tmp = app.deviceStore.findDevices(id);
							 if ((tmp != null) && (tmp.size() > 0)) {
								 DeviceModel device = tmp.get(0);
								 // Only devices with activationState 1 get the fleetpage request.
								 if ((device != null) && (device.activationState == 1)) {
									 app.client.enqueue(device.deviceId, -1, 20, "", (Handler.Callback) app.currentActivity);
								 }
							 }
						 }
						 // Return so this command is not also shown as a message by
						 // ServerReplyTask.
						 return;
					 }
					 //The remote wants the ticket list
					 else if (body.startsWith("TICKETS")) {
						 body = body.substring(body.indexOf(" ") + 1);
						 // The text after the first space must be a number, e.g. "TICKETS 2" gives
						 // 2; other text throws NumberFormatException.
						 int type = Integer.parseInt(body);
						 RemucApp app = (RemucApp)context.getApplicationContext();
						 if (app != null) {
							 ArrayList<DeviceModel> tmp = app.deviceStore.findDevices(id);
							 if ((tmp != null) && (tmp.size() > 0)) {
								 DeviceModel device = tmp.get(0);
								 //If the device is already associated, then request the tickets for this device
								 if ((device != null) && (device.activationState == 1) && (app.currentActivity != null)) {
									 app.client.enqueue(device.deviceId, type, 25, "", (Handler.Callback) app.currentActivity);
								 }
							 }
						 }
						 // Return so the ticket request is not also displayed as a message.
						 return;
					 }
					 //Display the message
					 new ServerReplyTask().execute(id, body, context);
				 }
			}
		}
    }

}
