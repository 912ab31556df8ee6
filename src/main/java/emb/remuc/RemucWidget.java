/*
 * Drives the home-screen widget. For each widget id it looks up the SelectionState record in the
 * application's deviceStore, finds the record's device, and renders either up to three control
 * slots or a single fleet slot into RemoteViews. Taps are wired as PendingIntents that either open
 * the Remuc activity or broadcast back to this provider with the action ItemClick, FleetContrClick
 * or EnableClick. onReceive handles those broadcasts, changes device state or queues client
 * requests, redraws through updateWidget and posts a delayed message to a TimerHandler. onDeleted
 * drops stored widget records when widgets are removed.
 */
package emb.remuc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.DeviceModel;
import app.data.SelectionState;
import app.data.TimerButton;
import app.data.TimerHandler;

public class RemucWidget extends AppWidgetProvider {

	/**
	 * Created on the first onReceive, with the receiving context as its owner; onReceive posts
	 * messages carrying the device id in arg1 and the widget id in arg2 with a 10 second delay.
	 */
	public TimerHandler handler = null;
	
	/**
	 * Maps slot 0, 1 or 2 to the view id named first_item_, second_item_ or third_item_ followed
	 * by viewName, e.g. (1, "button") looks up second_item_button. Any other slot returns 0, and
	 * getIdentifier also returns 0 when no such id exists.
	 */
	public static int itemViewId(int itemId, Context context, String viewName) {
		switch (itemId) {
			case 0:
				viewName = "first_item_" + viewName;
				break;
			case 1:
				viewName = "second_item_" + viewName;
				break;
			case 2:
				viewName = "third_item_" + viewName;
				break;
			default:
				return 0;
		}
		int id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
		return id;
	}

	/**
	 * Builds the whole widget from stored state and pushes it to the AppWidgetManager; onUpdate
	 * calls it, and so does onReceive after clicks and when every widget is refreshed.
	 */
	public static void updateWidget(int appWidgetId, Context context, AppWidgetManager appWidgetManager) {
		//имя устройства
		//имя кнопки
		//температуру
		//иконку
		//таймер

		RemucApp remucApp = (RemucApp) context.getApplicationContext();
		ArrayList<SelectionState> deviceWidgetsList = remucApp.deviceStore.getWidgets();
		DeviceModel device = null;
		ArrayList<Integer> controlList = null;
		int fleetId = -1;
		// There is no break, so if several records share the widget id, the last one wins.
		for (SelectionState widget : deviceWidgetsList){
			if(appWidgetId == widget.widgetId){
				device = remucApp.deviceStore.getDevice(widget.deviceId);
				controlList = widget.controlIds;
				fleetId = widget.fleetId;
			}
		}

		RemoteViews remoteViews;
		remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.remu_widget);
		// Each call starts from a fresh layout, so the invalid overlay is hidden here and shown
		// again only on the device-not-found path at the end.
		remoteViews.setViewVisibility(R.id.invalid_layout, View.GONE);
		if(device != null) {
			// A widget is drawn only when it has at least one control id or a fleet id; fleetId -1
			// means no fleet.
			if ((controlList != null && controlList.size() != 0) || fleetId != -1 ) {
				remoteViews.setTextViewText(R.id.device_name, device.deviceName);

				String temp = device.temperature;
				// Inserts a degree sign before the last character, e.g. "23C" becomes "23°C"; an
				// empty temperature leaves the layout's own text.
				if (temp.length() > 0) {
					temp = temp.substring(0, temp.length() - 1) + "°" + temp.substring(temp.length() - 1, temp.length());
					remoteViews.setTextViewText(R.id.temperature, temp);
				}

				remoteViews.setTextViewText(R.id.voltage, device.voltage);
				// The voltage is drawn red (#F44336) when the device status VWARN is ON, and white
				// otherwise, including when that status is absent.
				String voltWarn = device.findStatusValue("VWARN");
				remoteViews.setTextColor(R.id.voltage, ( voltWarn != null && voltWarn.equals("ON")) ?
						Color.parseColor("#F44336") : Color.WHITE);

				// With confirmRequired set, the lock overlay is hidden and tapping the device area
				// opens the Remuc activity for this device. Otherwise the lock stays visible and
				// tapping it broadcasts EnableClick, which onReceive answers by setting
				// confirmRequired.
				if (device.confirmRequired) {
					remoteViews.setViewVisibility(R.id.lock_layout, View.INVISIBLE);
					Intent intent = new Intent(context, Remuc.class);
					intent.putExtra("deviceId", device.deviceId);
					PendingIntent myPendingIntent;
					// Android 12 and later require an explicit mutability flag on each
					// PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing
					// matching intent with the ones set here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						myPendingIntent = PendingIntent.getActivity(context, device.deviceId, intent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					} else myPendingIntent = PendingIntent.getActivity(context, device.deviceId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.device_layout, myPendingIntent);
				}
				else {
					remoteViews.setViewVisibility(R.id.lock_layout, View.VISIBLE);
					PendingIntent iconLockPendingIntent;
					Intent iconLock = new Intent(context, RemucWidget.class);
					iconLock.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					iconLock.setAction("EnableClick");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						// The request code is the device id, as for the activity intent above, but
						// this is a broadcast PendingIntent with a different target, so the two do
						// not replace each other.
						iconLockPendingIntent = PendingIntent.getBroadcast(context, device.deviceId, iconLock,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					} else iconLockPendingIntent = PendingIntent.getBroadcast(context, device.deviceId, iconLock,
							PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.lock_layout, iconLockPendingIntent);
				}

				// Fleet mode uses only the first slot, with a fixed fleetwork image.
				if(fleetId != -1) {

						int itemId = 0;

						int buttonID = itemViewId(itemId,context,"button");

						remoteViews.setImageViewResource(buttonID, R.drawable.fleetwork);

						int layoutID = itemViewId(itemId,context,"layout");

						remoteViews.setViewVisibility(layoutID, View.VISIBLE);

						// jsonList is parsed as an array of fleet objects; the first one whose
						// fleetId matches is rendered and the loop stops. A JSON error is only
						// logged, and views set before it stay as they are.
						if (device.jsonList.length() > 0) {
							try {
								JSONArray fleetList;
								fleetList = new JSONArray(device.jsonList);
								int count=fleetList.length();
								for(int i=0;i<count;i++) {
									JSONObject fleet = fleetList.getJSONObject(i);
									if(fleetId == fleet.getInt("fleetId")) {
										remoteViews.setTextViewText(R.id.item_name, fleet.getString("fleetName"));
										int itemStatus = itemViewId(itemId, context, "status");
										// A non-empty workStartTime shows the fleet as working
										// (green); an empty one shows it idle (grey).
										if (fleet.getString("workStartTime").length() > 0) {
											remoteViews.setImageViewResource(itemStatus, R.drawable.green);
										} else
											remoteViews.setImageViewResource(itemStatus, R.drawable.grey);

										// While a task runs, the description shows the name and
										// properties.value of primary components in forms of type
										// work. If several components are primary, the last one
										// written wins.
										if (fleet.getString("taskStartTime").length() > 0){
											JSONArray components = fleet.getJSONArray("forms");
											for(int ii = 0; ii < components.length(); ii++){
												if(components.getJSONObject(ii).getString("formType").equals("work")){
													JSONArray component = components.getJSONObject(ii).getJSONArray("components");
													for(int c=0; c<component.length(); c++){
														if(component.getJSONObject(c).getBoolean("primary")){
															remoteViews.setTextViewText(R.id.item_desc,
																	component.getJSONObject(c).getString("name") + " " +
																	component.getJSONObject(c).getJSONObject("properties").getString("value")
															);
														}
													}
												}
											}
										}
										else remoteViews.setTextViewText(R.id.item_desc, "");

										// The fleet button gets a click handler only when
										// confirmRequired is set. The request code is the fleet
										// id, so each fleet keeps its own PendingIntent and
										// FleetId extra.
										if (device.confirmRequired) {
											Intent fleetControl = new Intent(context, RemucWidget.class);
											fleetControl.setAction("FleetContrClick");
											fleetControl.putExtra("FleetId", fleetId);
											fleetControl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
											PendingIntent fleetControls;
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
												fleetControls = PendingIntent.getBroadcast(context, fleetId, fleetControl,
														PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
											} else fleetControls = PendingIntent.getBroadcast(context, fleetId, fleetControl,
													PendingIntent.FLAG_UPDATE_CURRENT);
											remoteViews.setOnClickPendingIntent(buttonID, fleetControls);
										}

										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				else {

					// Fills at most three slots and stops early when the widget has fewer control
					// ids. A control the store cannot resolve is skipped, leaving its slot as the
					// layout defines it.
					for (int itemId = 0; itemId < 3 && controlList.size() > itemId; itemId++) {
						TimerButton item = remucApp.deviceStore.getControl(device, controlList.get(itemId));
						if (item != null) {
							int buttonID = itemViewId(itemId,context,"button");
							remoteViews.setImageViewResource(buttonID, item.image);
							int layoutID = itemViewId(itemId,context,"layout");
							remoteViews.setViewVisibility(layoutID, View.VISIBLE);
							remoteViews.setTextViewText(R.id.item_name, item.name);

							Resources lang = context.getResources();
							String onRem = "", timeVar = "";

							// A negative remainingMinutes clears the description. Values of 60 or
							// more show as hours:minutes with the minutes zero-padded, e.g. 125
							// gives "2:05". Values from 2 to 59 show the plain minute count, and 0
							// or 1 use the under-a-minute string. In the chosen string, %time is
							// then replaced with that text.
							if (item.remainingMinutes >= 0) {
								if (item.remainingMinutes >= 60) {
									onRem = lang.getString(R.string.onTimeHours);
									timeVar = item.remainingMinutes / 60 + ":";
									if (((item.remainingMinutes) - ((item.remainingMinutes / 60) * 60)) < 10)
										timeVar += "0";
									timeVar += (item.remainingMinutes) - ((item.remainingMinutes / 60) * 60);
								} else if (item.remainingMinutes > 1) {
									timeVar = item.remainingMinutes + "";
									onRem = lang.getString(R.string.onTimeMins);
								} else if (item.remainingMinutes >= 0) {
									onRem = lang.getString(R.string.onTimeUnderMin);
								}

								onRem = onRem.replace("%time", timeVar);
								remoteViews.setTextViewText(R.id.item_desc, onRem);
							}
							else remoteViews.setTextViewText(R.id.item_desc, "");
							// Toggle state 1 shows grey.
							int icon = item.toggleState == 1 ? R.drawable.grey : item.iconRes;
							int itemStatus = itemViewId(itemId,context,"status");
							remoteViews.setImageViewResource(itemStatus, icon);

							if (device.confirmRequired) {
								Intent buttonClick = new Intent(context, RemucWidget.class);
								buttonClick.setAction("ItemClick");
								buttonClick.putExtra("ButtonId", itemId);
								buttonClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
								PendingIntent buttonPendingIntent;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
									// The request code is the control id, so each slot's
									// PendingIntent stays separate and carries its own ButtonId,
									// the slot index that onReceive maps back to a control id.
									buttonPendingIntent = PendingIntent.getBroadcast(context, item.controlId, buttonClick,
											PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
								} else buttonPendingIntent = PendingIntent.getBroadcast(context, item.controlId, buttonClick,
										PendingIntent.FLAG_UPDATE_CURRENT);

								remoteViews.setOnClickPendingIntent(buttonID, buttonPendingIntent);
							}

						}
					}
				}
				// Only this path and the invalid-device path push views; the return below leaves
				// the widget as it was.
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

				return;
			}
			return;
		}
		remoteViews.setViewVisibility(R.id.lock_layout, View.GONE);
		remoteViews.setViewVisibility(R.id.invalid_layout, View.VISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Redraws each widget id the system passes, one at a time, through updateWidget.
	 */
	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for(int i=0;i<appWidgetIds.length;i++) {
			updateWidget(appWidgetIds[i], context, appWidgetManager);
		}
	}

	/**
	 * Handles this widget's own click broadcasts and passes the standard widget broadcasts to
	 * super.onReceive. An intent without extras is ignored. If the extras carry no widget id, the
	 * default INVALID_APPWIDGET_ID is 0, so every stored widget is redrawn.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		if(handler == null) {
			handler = new TimerHandler(2);
			handler.owner = context;
		}
		BaseBundle extras = intent.getExtras();
		int appWidgetId = 0;
		if(extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			RemucApp remucApp = (RemucApp) context.getApplicationContext();
			ArrayList<SelectionState> widgetsArray = remucApp.deviceStore.getWidgets();
			if(appWidgetId == 0){
				for (SelectionState widget : widgetsArray) {
					if(widget != null){
						AppWidgetManager gm = AppWidgetManager.getInstance(remucApp.getApplicationContext());
						updateWidget(widget.widgetId, context, gm);
					}
				}
			}
			else {

				DeviceModel device = null;
				ArrayList<Integer> controlList = null;
				int fleetId = -1;
				for (SelectionState widget : widgetsArray) {
					if (appWidgetId == widget.widgetId) {
						device = remucApp.deviceStore.getDevice(widget.deviceId);
						controlList = widget.controlIds;
						fleetId = widget.fleetId;
					}
				}
				// An unknown device goes to the standard dispatch and then to updateWidget, which
				// draws the invalid layout.
				if (device == null){
					super.onReceive(context, intent);
					AppWidgetManager gm = AppWidgetManager.getInstance(context.getApplicationContext());
					updateWidget(appWidgetId, context, gm);
					return;
				}
				// Clicks are acted on, and the standard dispatch reached, only for widgets that
				// have controls or a fleet.
				if ((controlList != null && controlList.size() != 0 ) || fleetId != -1) {
					if(intent.getAction().equals("ItemClick")){
						int buttonId = extras.getInt("ButtonId");
						// buttonId comes from a slot index below 3 that was set in updateWidget.
						TimerButton item = remucApp.deviceStore.getControl(device, controlList.get(buttonId));

						if (item != null) {
							item.handleCommand("click");
							AppWidgetManager gm = AppWidgetManager.getInstance(context.getApplicationContext());
							updateWidget(appWidgetId, context, gm);
						}
						// A message (what 0) is posted only if none is pending, so repeated clicks
						// within the 10 seconds schedule a single follow-up.
						if(!handler.hasMessages(0)) {
							Message msg  = new Message();
							msg.arg1 = device.deviceId;
							msg.arg2 = appWidgetId;
							handler.sendMessageDelayed(msg, 10000);
						}
					}
					else if (intent.getAction().equals("FleetContrClick")) {
						int targetFleetId = extras.getInt("FleetId");
						boolean isWorking = false;
						int currentWorkId = -1;

						// The fleet counts as working when its workStartTime is non-empty, and
						// currentWorkId is then the event to stop. If no fleet matches or parsing
						// fails, isWorking stays false and a start request is sent.
						if (device.jsonList.length() > 0) {
							try {
								JSONArray fleetList;
								fleetList = new JSONArray(device.jsonList);
								int count=fleetList.length();
								for(int i=0;i<count;i++) {
									JSONObject fleet = fleetList.getJSONObject(i);
									if(targetFleetId == fleet.getInt("fleetId")) {
										if(fleet.getString("workStartTime").length() > 0){
											isWorking = true;
											currentWorkId = fleet.getInt("currentWorkId");
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						// A working fleet gets a payload with type stop and the current work id as
						// eventId; otherwise the payload has eventType work, ticketId -1 and empty
						// properties.
						JSONObject eventData = new JSONObject();

						try {
							eventData.put("fleetId",targetFleetId);
							if(isWorking){
								eventData.put("type", "stop");
								eventData.put("eventId", currentWorkId);
							}
							else{
								eventData.put("eventType", "work");
								eventData.put("ticketId", -1);
								eventData.put("properties", new JSONObject());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Before any reply, only the first slot's status icon is switched to the
						// requested state, grey for stop and green for start. A partial update
						// leaves the other views as they are.
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
								R.layout.remu_widget);

						if(isWorking){
							remucApp.client.enqueue(device.deviceId, -1, 22, eventData.toString(),null);
							remoteViews.setImageViewResource(context.getResources().
									getIdentifier("first_item_status", "id", context.getPackageName()), R.drawable.grey);
						}
						else{
							remucApp.client.enqueue(device.deviceId, -1, 21, eventData.toString(),null);
							remoteViews.setImageViewResource(context.getResources().
									getIdentifier("first_item_status", "id", context.getPackageName()), R.drawable.green);
						}

						// Every fleet click queues the stop or start request (code 22 or 21), then
						// a request with code 20 and an empty body.
						remucApp.client.enqueue(device.deviceId, -1, 20, "", null);

						AppWidgetManager gm = AppWidgetManager.getInstance(remucApp.getApplicationContext());
						gm.partiallyUpdateAppWidget(appWidgetId, remoteViews);

						if(!handler.hasMessages(0)) {
							Message msg  = new Message();
							msg.arg1 = device.deviceId;
							msg.arg2 = appWidgetId;
							handler.sendMessageDelayed(msg, 10000);
						}

					} else if(intent.getAction().equals("EnableClick")){
						// Setting confirmRequired hides the lock and wires the click handlers on
						// the redraw. This path posts the delayed message even when one is already
						// pending.
						device.setConfirmRequired(true);
						AppWidgetManager gm = AppWidgetManager.getInstance(remucApp.getApplicationContext());
						updateWidget(appWidgetId, context, gm);
						Message msg  = new Message();
						msg.arg1 = device.deviceId;
						msg.arg2 = appWidgetId;
						handler.sendMessageDelayed(msg, 10000);
					}
					super.onReceive(context, intent);
				}
			}
		}
	}

	/**
	 * For each deleted widget id, the device of the first matching record loses all its widget
	 * records through deleteWidgetsForDevice. An empty record list returns before super.onDeleted
	 * is called.
	 */
	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		RemucApp remucApp = (RemucApp) context.getApplicationContext();
		ArrayList<SelectionState> deviceWidgetsList = remucApp.deviceStore.getWidgets();
		if(deviceWidgetsList.size() == 0) return;
		for(int appWidgetId : appWidgetIds) {
			for (SelectionState widget : deviceWidgetsList) {
				if(appWidgetId == widget.widgetId){
					remucApp.deviceStore.deleteWidgetsForDevice(remucApp.deviceStore.getDevice(widget.deviceId));
					break;
				}
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

}
