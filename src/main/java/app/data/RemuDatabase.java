/*
 * Stores devices, their controls, each control's chain of states with actions, timers, widget
 * links and a settings row in one SQLite database, and rebuilds model objects from those rows.
 * readDevice, readControl and readTimer turn a cursor row into a model by fixed column position,
 * and the list and lookup methods run a query and call them row by row. Writers build
 * ContentValues from the same column-name arrays, and several then call setChanged and
 * notifyObservers so watchers reload. insertControl picks ids with getMaxId before any row exists
 * and stores state links as ids, which readControl turns back into object references. Deletes
 * cascade by hand: deleteDevice calls deleteControl, which removes actions, states and timers.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import emb.remuc.WidgetJobIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Observable;

/**
 * Observers are told of changes only through notifyObservers after setChanged, which is why the
 * writers below call the two back to back.
 */
public final class RemuDatabase extends Observable {
   /**
    * Readers index SELECT * cursors by the positions these arrays give: for example,
    * actionColumns[4] "actionType" is read with getInt(4). Adding a name anywhere but the end
    * shifts every later index used in this class.
    */
   public static final String[] actionColumns = {"id", "stateId", "type", "str", "actionType"};
   public static final String[] controlColumns = {"id", "deviceId", "name", "icon", "currentState", "type", "switchingTime", "outputName", "outputText", "timestamp", "internalState", "edge", "alarm", "mute", "outTimeStamp", "outTimeSetMode", "ignoreStatus"};
   /**
    * readDevice and updateDevice address this array by index; index 13 "serialNumber" is the
    * column findDevices matches and the one readDevice loads into device.code.
    */
   public static final String[] deviceColumns = {"id", "hwId", "number", "icon", "name", "password", "outputs", "inputs", "hwVersion", "firmwareVersion", "temperature", "colorFilter", "commType", "serialNumber", "webasto", "confDone", "lastStatus", "assocData", "gpsInfo", "showVoltage", "connectionProblem", "widgetEnabled", "hasPermission", "fleetpage", "SimActTimestamp", "SimActEmail", "QRRead", "checkId"};
   public static final String[] settingsColumns = {"id", "clientId", "secret", "registerId"};
   public static final String[] stateColumns = {"id", "state", "prevStateId", "nextStateId", "controlId"};
   public static final String[] timerColumns = {"id", "controlId", "repeat", "hour", "minute", "durationHour", "durationMinute", "enabled", "removeMillis", "timerType", "maxDuration", "comfortLevel", "lat", "lon", "address"};
   public static final String[] widgetControlColumns = {"id", "widgetId", "controlId", "controlType"};
   public static final String[] widgetDeviceColumns = {"id", "widgetId", "deviceId"};
   /**
    * Used for drawable lookups, new DeviceModel instances and the widget service intents.
    */
   public final Context context;
   public final SQLiteDatabase db;


   public RemuDatabase(Context context) {
      this.context = context;
      // Opens "remu.db" at schema version 31 through DatabaseHelper; this one writable handle
      // serves every query in the class.
      this.db = (new DatabaseHelper(context, "remu.db", null, 31)).getWritableDatabase();
   }

   // Returns the state with the given id from the list, or null if there is none.
   public static ControlBlock findState(int stateId, ArrayList<ControlBlock> states) {
      Iterator<ControlBlock> iterator = states.iterator();

      ControlBlock state;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         state = iterator.next();
      } while(state.id != stateId);

      return state;
   }

   /**
    * Builds a TimerButton from the Control row under the cursor, then loads its states and each
    * state's actions with nested queries, relinks the states and selects the stored current one.
    * The cursor must already sit on a row and is neither moved nor closed here.
    */
   public final TimerButton readControl(DeviceModel device, Cursor cursor) {
      // Column 5 ("type") picks the constructor: 0 gives TimerButton(..., 0, 1) and 1 gives (...,
      // 0, 0). Any other value returns null without querying states, so getControls can hold null
      // entries.
      int type = cursor.getInt(5);
      TimerButton control = null;
      if(type == 0) {
         control = new TimerButton(device, this.context, 0, 1);
      } else if(type == 1) {
         control = new TimerButton(device, this.context, 0, 0);
      }

      if(control == null) {
         return null;
      } else {
         control.controlId = cursor.getInt(0);
         control.name = cursor.getString(2);
         // The icon is stored as a resource name and turned back into a drawable id here;
         // updateControl and insertControl write it with getResourceName, so the two match. An
         // unknown name yields 0.
         control.image = this.context.getResources().getIdentifier(cursor.getString(3), "drawable", this.context.getPackageName());
         // Kept until the states exist, because the selected entry has to be one of the
         // ControlBlock objects built below.
         int currentStateId = cursor.getInt(4);
         control.mode = cursor.getInt(5);
         control.setOutputName(cursor.getString(7));
         control.outputText = cursor.getString(8);
         control.timestamp = cursor.getString(9);
         control.toggleState = cursor.getInt(10);
         control.activeState = cursor.getInt(11);
         // Column 14 holds the value updateControl writes from targetTime and column 16 the one it
         // writes from delayedUntil; both are restored through setters.
         control.setTargetTime(false, cursor.getLong(14));
         control.scheduleTimeout(cursor.getLong(16));
         String selection = "controlId=" + control.controlId;
         Cursor stateCursor = this.db.query("State", null, selection, null, null, null, null);
         ArrayList<ControlBlock> states = new ArrayList<>();
         if(stateCursor.moveToFirst()) {
            do {
               ControlBlock state = new ControlBlock();
               state.id = stateCursor.getInt(0);
               state.state = stateCursor.getInt(1);
               state.nextStateId = stateCursor.getInt(3);
               state.prevStateId = stateCursor.getInt(2);
               selection = "stateId=" + state.id;
               Cursor actionCursor = this.db.query("Action", null, selection, null, null, null, null);
               if(actionCursor.moveToFirst()) {
                  do {
                     TimerMessage action = new TimerMessage();
                     action.id = actionCursor.getInt(0);
                     // Action column 2 holds suppressPrimary, the field insertAction writes there.
                     action.suppressPrimary = actionCursor.getInt(2);
                     action.text = actionCursor.getString(3);
                     int actionType = actionCursor.getInt(4);
                     // Coding shared with insertControl: 0 is the state's single firstAction, 1 is
                     // appended to its action list, 2 is the single lastAction, and any other
                     // value is dropped. If several rows carry 0 or 2, the last one read wins.
                     if(actionType != 0) {
                        if(actionType != 1) {
                           if(actionType == 2) {
                              state.lastAction = action;
                           }
                        } else {
                           state.addAction(action);
                        }
                     } else {
                        state.firstAction = action;
                     }
                  } while(actionCursor.moveToNext());
               }

               // Each action cursor is closed before the next state is read, so at most two
               // cursors are open at once.
               if(!actionCursor.isClosed()) {
                  actionCursor.close();
               }

               states.add(state);
            } while(stateCursor.moveToNext());
         }

         if(!stateCursor.isClosed()) {
            stateCursor.close();
         }

         // Link the states to each other through their stored ids.
         Iterator<ControlBlock> iterator = states.iterator();

         while(iterator.hasNext()) {
            ControlBlock state = iterator.next();
            ControlBlock linked = findState(state.nextStateId, states);
            if(linked != null) {
               state.nextState = linked;
            }

            linked = findState(state.prevStateId, states);
            if(linked != null) {
               state.prevState = linked;
            }

            // Once the references are set, the numeric ids are reset to -1; insertControl rebuilds
            // them from nextState and prevState when saving. An id that matches no loaded state
            // leaves that reference as it was.
            state.nextStateId = -1;
            state.prevStateId = -1;
            control.addEntry(state);
         }

         // Example: stored currentState 12 with loaded states 11, 12 and 13 selects the object for
         // 12; if no state has that id, selectEntry is not called.
         ControlBlock current = findState(currentStateId, states);
         if(current != null) {
            control.selectEntry(current, false);
         }

         return control;
      }
   }

   /**
    * Builds a TimerData from the Timer row at the cursor's position; controlId comes from the
    * caller instead of column 1. Being static, it needs no database handle.
    */
   public static TimerData readTimer(Cursor cursor, int controlId) {
      TimerData timer = new TimerData(cursor.getInt(0), controlId);
      timer.repeatDays = (byte)cursor.getInt(2);
      // alarmTime keeps today's date and the current seconds, with only hour and minute replaced;
      // insertTimer and updateTimer read back just those two fields.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, cursor.getInt(3));
      calendar.set(Calendar.MINUTE, cursor.getInt(4));
      timer.alarmTime = calendar.getTime();
      // The duration is held as a time of day on a fixed date: durationHour 1 and durationMinute
      // 30 give a Date whose HOUR_OF_DAY is 1 and MINUTE is 30, and insertTimer and updateTimer
      // turn it back into 1 and 30.
      calendar.set(0, 0, 0, cursor.getInt(5), cursor.getInt(6), 0);
      timer.duration = calendar.getTime();
      // Any stored enabled value other than 1 reads as unchecked.
      if(cursor.getInt(7) == 1) {
         timer.checked = true;
      } else {
         timer.checked = false;
      }

      timer.departureMode = cursor.getInt(9);
      timer.maxDuration = cursor.getInt(10);
      timer.comfortLevel = cursor.getInt(11);
      // Coordinates are set only as a pair; if either column is NULL, both keep the values
      // TimerData starts with.
      if(!cursor.isNull(12) && !cursor.isNull(13)) {
         double latitude = cursor.getDouble(12);
         double longitude = cursor.getDouble(13);
         timer.latitude = latitude;
         timer.longitude = longitude;
      }

      // locationName likewise keeps its starting value when the address column is NULL.
      if(!cursor.isNull(14)) {
         timer.locationName = cursor.getString(14);
      }

      return timer;
   }

   /**
    * Creates a Settings row whose three text columns are empty, so setSecret's update has a row to
    * change.
    */
   public final void insertEmptySettings() {
      ContentValues values = new ContentValues();
      values.put(settingsColumns[1], "");
      values.put(settingsColumns[2], "");
      values.put(settingsColumns[3], "");
      this.db.insert("Settings", null, values);
   }

   public final void setSecret(String secret) {
      // Without a row, the update below would match nothing and the secret would not be stored.
      if(this.getSettingsCount() <= 0) {
         this.insertEmptySettings();
      }

      ContentValues values = new ContentValues();
      values.put(settingsColumns[2], secret);
      // There is no where clause, so every Settings row gets the secret; getSecret reads only the
      // first.
      this.db.update("Settings", values, null, null);
   }

   /**
    * Writes a control's fields back to its Control row by id and notifies observers. Column 1
    * (deviceId) and the columns readControl skips are left alone, and states and actions are not
    * saved here.
    */
   public final void updateControl(TimerButton control) {
      ContentValues values = new ContentValues();
      String[] columns = controlColumns;
      values.put(columns[2], control.name);
      values.put(columns[3], this.context.getResources().getResourceName(control.image));
      // currentEntry must be non-null; its id is what readControl later resolves with findState.
      values.put(columns[4], Integer.valueOf(control.currentEntry.id));
      values.put(columns[5], Integer.valueOf(control.mode));
      values.put(columns[7], control.outputName);
      values.put(columns[8], control.outputText);
      values.put(columns[9], control.timestamp);
      values.put(columns[10], Integer.valueOf(control.toggleState));
      values.put(columns[11], Integer.valueOf(control.activeState));
      values.put(columns[14], Long.valueOf(control.targetTime));
      values.put(columns[16], Long.valueOf(control.delayedUntil));
      // deviceColumns[0] is "id", the same name as controlColumns[0], so controlId 7 gives the
      // where clause "id=7".
      String selection = deviceColumns[0];
      StringBuilder builder = (new StringBuilder()).append(selection).append("=");
      selection = builder.append(control.controlId).toString();
      this.db.update("Control", values, selection, null);
      this.setChanged();
      this.notifyObservers();
   }

   /**
    * Saves the device's fields to its Device row, keyed on deviceId, then notifies observers. Each
    * boolean is stored as 1 or 0, and readDevice treats only 1 as true.
    */
   public final void updateDevice(DeviceModel device) {
      ContentValues values = new ContentValues();
      String[] columns = deviceColumns;
      values.put(columns[2], device.number);
      values.put(columns[4], device.deviceName);
      values.put(columns[10], device.temperature);
      values.put(columns[12], Integer.valueOf(device.commType));
      values.put(columns[13], device.code);
      values.put(columns[15], Integer.valueOf(device.activationState));
      values.put(columns[16], device.statusLine);
      values.put(columns[17], device.assocInfo);
      // readDevice splits this column on '|' and restores GPS fields only when it finds exactly
      // five parts.
      values.put(columns[18], device.getStateKey());
      values.put(columns[27], device.checkId);
      if(device.premium) {
         values.put(columns[20], Integer.valueOf(1));
      } else {
         values.put(columns[20], Integer.valueOf(0));
      }

      if(device.confirmRequired) {
         values.put(columns[21], Integer.valueOf(1));
      } else {
         values.put(columns[21], Integer.valueOf(0));
      }

      // readDevice restores jsonList from this column only when it is not NULL.
      values.put(columns[23], device.jsonList);
      values.put(columns[24], Long.valueOf(device.simTime));
      values.put(columns[25], device.simInfo);
      byte syncFlag;
      if(device.syncPending) {
         syncFlag = 1;
      } else {
         syncFlag = 0;
      }

      values.put(columns[26], Integer.valueOf(syncFlag));
      columns = deviceColumns;
      String selection = columns[0];
      StringBuilder builder = (new StringBuilder()).append(selection).append("=");
      selection = builder.append(device.deviceId).toString();
      this.db.update("Device", values, selection, null);
      this.setChanged();
      this.notifyObservers();
   }

   /**
    * Changes only the association column through updateDeviceValues, so every other column keeps
    * its stored value.
    */
   public final void updateAssocData(DeviceModel device) {
      ContentValues values = new ContentValues();
      values.put(deviceColumns[17], device.assocInfo);
      this.updateDeviceValues(device.deviceId, values);
   }

   /**
    * Writes only columns 15, 24 and 25, the same three updateDevice fills from activationState,
    * simTime and simInfo.
    */
   public final void updateDeviceTimeout(DeviceModel device) {
      ContentValues values = new ContentValues();
      String[] columns = deviceColumns;
      values.put(columns[15], Integer.valueOf(device.activationState));
      values.put(columns[24], Long.valueOf(device.simTime));
      values.put(columns[25], device.simInfo);
      this.updateDeviceValues(device.deviceId, values);
   }

   /**
    * Shared by the partial device updates: each key present in values is written to the row with
    * this id, and observers are notified even if no row matched.
    */
   public final void updateDeviceValues(int deviceId, ContentValues values) {
      String selection = deviceColumns[0] + "=" + deviceId;
      this.db.update("Device", values, selection, null);
      this.setChanged();
      this.notifyObservers();
   }

   /**
    * Mirrors insertTimer, but the control id column is left unchanged. When the duration is null,
    * the stored duration columns keep their old values.
    */
   public final void updateTimer(int timerId, TimerData timer) {
      // One Calendar serves both fields: first it reads the alarm time, then it is reset to the
      // duration.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(timer.alarmTime);
      ContentValues values = new ContentValues();
      String[] columns = timerColumns;
      values.put(columns[2], Byte.valueOf(timer.repeatDays));
      values.put(columns[3], Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
      values.put(columns[4], Integer.valueOf(calendar.get(Calendar.MINUTE)));
      if(timer.duration != null) {
         calendar.setTime(timer.duration);
         values.put(columns[5], Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
         values.put(columns[6], Integer.valueOf(calendar.get(Calendar.MINUTE)));
      }

      if(timer.checked) {
         values.put(columns[7], Integer.valueOf(1));
      } else {
         values.put(columns[7], Integer.valueOf(0));
      }

      values.put(columns[9], Integer.valueOf(timer.departureMode));
      values.put(columns[10], Integer.valueOf(timer.maxDuration));
      values.put(columns[11], Integer.valueOf(timer.comfortLevel));
      values.put(columns[12], timer.getLatitude());
      values.put(columns[13], timer.getLongitude());
      values.put(columns[14], timer.locationName);
      columns = timerColumns;
      String selection = columns[0];
      StringBuilder builder = (new StringBuilder()).append(selection).append("=");
      selection = builder.append(timerId).toString();
      this.db.update("Timer", values, selection, null);
      this.setChanged();
      this.notifyObservers();
   }

   /**
    * Adds one Action row for stateId without supplying an id; a null action does nothing.
    */
   public final void insertAction(int stateId, int actionType, TimerMessage action) {
      if(action == null) {
         return;
      }

      ContentValues values = new ContentValues();
      String[] columns = actionColumns;
      values.put(columns[1], Integer.valueOf(stateId));
      // Column 2 carries suppressPrimary, which readControl reads back into the same field.
      values.put(columns[2], Integer.valueOf(action.suppressPrimary));
      values.put(columns[3], action.text);
      values.put(columns[4], Integer.valueOf(actionType));
      this.db.insert("Action", null, values);
   }

   /**
    * Saves a new control with all its states and actions, without notifying observers. Ids are
    * chosen before any row exists: the control gets getMaxId("Control"), and its states get
    * consecutive ids from getMaxId("State"). Then each state's actions and State row are inserted,
    * and the Control row comes last.
    */
   public final void insertControl(int deviceId, TimerButton control) {
      ArrayList<ControlBlock> states = control.entries;
      control.controlId = this.getMaxId("Control");
      for(int index = 0; index < states.size(); index++) {
         // No State row is inserted during this loop, so getMaxId returns the same value each
         // time: with highest state id 20 and three states, they get 21, 22 and 23.
         states.get(index).id = this.getMaxId("State") + index;
      }

      // A second pass is needed because links need every state's new id first; the ids come from
      // the nextState and prevState references, which readControl keeps while resetting the ids to
      // -1.
      for(int index = 0; index < states.size(); index++) {
         ControlBlock state = states.get(index);
         if(state.nextState != null) {
            state.nextStateId = state.nextState.id;
         }

         if(state.prevState != null) {
            state.prevStateId = state.prevState.id;
         }

         int controlId = control.controlId;
         TimerMessage firstAction = state.firstAction;
         // The codes 0, 2 and 1 passed here are the ones readControl uses to put actions back into
         // firstAction, lastAction and the action list.
         if(firstAction != null) {
            // The id is read just before each insert, so it reflects the Action rows inserted so
            // far in this call.
            firstAction.id = this.getMaxId("Action");
            this.insertAction(state.id, 0, firstAction);
         }

         TimerMessage lastAction = state.lastAction;
         if(lastAction != null) {
            lastAction.id = this.getMaxId("Action");
            this.insertAction(state.id, 2, lastAction);
         }

         Iterator<TimerMessage> iterator = state.actions.iterator();
         while(iterator.hasNext()) {
            TimerMessage action = iterator.next();
            action.id = this.getMaxId("Action");
            this.insertAction(state.id, 1, action);
         }

         ContentValues stateValues = new ContentValues();
         String[] columns = stateColumns;
         stateValues.put(columns[1], Integer.valueOf(state.state));
         // A state without a prev or next reference stores whatever id that field already held,
         // for example -1 after readControl.
         stateValues.put(columns[2], Integer.valueOf(state.prevStateId));
         stateValues.put(columns[3], Integer.valueOf(state.nextStateId));
         stateValues.put(columns[4], Integer.valueOf(controlId));
         this.db.insert("State", null, stateValues);
      }

      ContentValues values = new ContentValues();
      String[] columns = controlColumns;
      values.put(columns[1], Integer.valueOf(deviceId));
      values.put(columns[2], control.name);
      values.put(columns[3], this.context.getResources().getResourceName(control.image));
      // currentEntry must be one of entries for readControl to reselect it, since its id was
      // reassigned above.
      values.put(columns[4], Integer.valueOf(control.currentEntry.id));
      values.put(columns[5], Integer.valueOf(control.mode));
      values.put(columns[7], control.outputName);
      values.put(columns[8], control.outputText);
      values.put(columns[9], control.timestamp);
      values.put(columns[10], Integer.valueOf(control.toggleState));
      values.put(columns[11], Integer.valueOf(control.activeState));
      values.put(columns[14], Long.valueOf(control.targetTime));
      values.put(columns[16], Long.valueOf(control.delayedUntil));
      // The Control row is also inserted without its id, so control.controlId matches the row only
      // if the table hands out max+1 too.
      this.db.insert("Control", null, values);
   }

   /**
    * Counts the device's controls by running SELECT * and taking the cursor's row count.
    */
   public final int countControlsForDevice(int deviceId) {
      String query = "SELECT * FROM Control WHERE " + controlColumns[1] + " = " + deviceId;
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor == null) {
         return 0;
      } else {
         int count = cursor.getCount();
         cursor.close();
         return count;
      }
   }

   /**
    * Inserts a Timer row for controlId and returns the row id from SQLiteDatabase.insert, which is
    * -1 if the insert fails; observers are notified either way.
    */
   public final long insertTimer(int controlId, TimerData timer) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(timer.alarmTime);
      ContentValues values = new ContentValues();
      String[] columns = timerColumns;
      values.put(columns[1], Integer.valueOf(controlId));
      values.put(columns[2], Byte.valueOf(timer.repeatDays));
      values.put(columns[3], Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
      values.put(columns[4], Integer.valueOf(calendar.get(Calendar.MINUTE)));
      // With a null duration, durationHour and durationMinute are not supplied, so the row gets
      // whatever the table gives by default.
      if(timer.duration != null) {
         calendar.setTime(timer.duration);
         values.put(columns[5], Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
         values.put(columns[6], Integer.valueOf(calendar.get(Calendar.MINUTE)));
      }

      if(timer.checked) {
         values.put(columns[7], Integer.valueOf(1));
      } else {
         values.put(columns[7], Integer.valueOf(0));
      }

      values.put(columns[9], Integer.valueOf(timer.departureMode));
      values.put(columns[10], Integer.valueOf(timer.maxDuration));
      values.put(columns[11], Integer.valueOf(timer.comfortLevel));
      values.put(columns[12], timer.getLatitude());
      values.put(columns[13], timer.getLongitude());
      values.put(columns[14], timer.locationName);
      long rowId = this.db.insert("Timer", null, values);
      this.setChanged();
      this.notifyObservers();
      return rowId;
   }

   /**
    * Deletes a control together with its widgets, states, actions and timers, then notifies
    * observers. A null control does nothing, so the null entries getControls can return are passed
    * over.
    */
   public final void deleteControl(TimerButton control) {
      if(control != null) {
         int controlId = control.controlId;
         ArrayList<SelectionState> widgets = this.getWidgets();

         // Remove the widgets whose first control is this one.
         for(int index = 0; index < widgets.size(); ++index) {
            SelectionState widget = widgets.get(index);
            ArrayList<Integer> entries = widget.controlIds;
            // Only a widget's first control id is compared: widget ids [4, 9] are removed when
            // control 4 is deleted but not when control 9 is.
            if(entries.size() > 0 && entries.get(0) == controlId) {
               String widgetId = Integer.toString(widget.widgetId);
               this.db.delete("WidgetDevice", widgetDeviceColumns[1] + "=?", new String[]{widgetId});
               this.db.delete("WidgetControl", widgetControlColumns[1] + "=?", new String[]{widgetId});
            }
         }

         // The refresh is queued after the widget rows are removed and before the control's own
         // rows are.
         Intent intent = new Intent(this.context, WidgetJobIntentService.class);
         WidgetJobIntentService.enqueueWidgetUpdate(this.context, intent);

         Iterator<ControlBlock> iterator = control.entries.iterator();

         while(iterator.hasNext()) {
            ControlBlock state = iterator.next();
            if(state != null) {
               // Actions go by stateId and the State row by id, for each entry in control.entries.
               this.db.delete("Action", actionColumns[1] + "=?", new String[]{Integer.toString(state.id)});
               this.db.delete("State", stateColumns[0] + "=?", new String[]{Integer.toString(state.id)});
            }
         }

         // Timers are removed by controlId before the Control row itself.
         this.db.delete("Timer", timerColumns[1] + "=?", new String[]{Integer.toString(control.controlId)});
         this.db.delete("Control", controlColumns[0] + "=?", new String[]{Integer.toString(control.controlId)});
         this.setChanged();
         this.notifyObservers();
      }

   }

   /**
    * Removes a device and everything below it: its widget rows, then each control through
    * deleteControl, then the Device row. Observers hear from each deleteControl call, while the
    * final Device delete does not notify by itself.
    */
   public final void deleteDevice(DeviceModel device) {
      if(device != null) {
         this.deleteWidgetsForDevice(device);
         Intent intent = new Intent(this.context, WidgetJobIntentService.class);
         WidgetJobIntentService.enqueueWidgetUpdate(this.context, intent);

         // Controls are reloaded from the database, so deleteControl works on the stored states.
         ArrayList<TimerButton> controls = this.getControls(device);
         Iterator<TimerButton> iterator = controls.iterator();

         while(iterator.hasNext()) {
            this.deleteControl(iterator.next());
         }

         String selection = deviceColumns[0] + "=?";
         String[] selectionArgs = new String[]{Integer.toString(device.deviceId)};
         this.db.delete("Device", selection, selectionArgs);
      }

   }

   /**
    * The where clause is built from the number, for example "id=4".
    */
   public final void deleteTimer(int timerId) {
      String selection = timerColumns[0] + "=" + timerId;
      this.db.delete("Timer", selection, null);
      this.setChanged();
      this.notifyObservers();
   }

   /**
    * Compares widget.deviceId, which getWidgets sets only for widgets whose device still exists.
    */
   public final void deleteWidgetsForDevice(DeviceModel device) {
      ArrayList<SelectionState> widgets = this.getWidgets();

      for(int index = 0; index < widgets.size(); ++index) {
         SelectionState widget = widgets.get(index);
         if(widget.deviceId == device.deviceId) {
            String widgetId = Integer.toString(widget.widgetId);
            this.db.delete("WidgetDevice", widgetDeviceColumns[1] + "=?", new String[]{widgetId});
            this.db.delete("WidgetControl", widgetControlColumns[1] + "=?", new String[]{widgetId});
         }
      }

   }

   /**
    * Returns null when no Device row has this id; otherwise readDevice builds the model.
    */
   public final DeviceModel getDevice(int deviceId) {
      String query = "SELECT * FROM Device WHERE " + deviceColumns[0] + " = " + deviceId;
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor == null) {
         return null;
      } else {
         DeviceModel device = null;
         if(cursor.moveToFirst()) {
            device = this.readDevice(cursor);
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return device;
      }
   }

   /**
    * Loads every control of the device in query order; an entry is null where readControl does not
    * build that control type.
    */
   public final ArrayList<TimerButton> getControls(DeviceModel device) {
      String column = controlColumns[1];
      StringBuilder builder = new StringBuilder();
      String condition = builder.append(column).append(" = ").append(device.deviceId).toString();
      StringBuilder queryBuilder = (new StringBuilder()).append("SELECT * FROM Control WHERE ").append(condition);
      String query = queryBuilder.toString();
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor == null) {
         return null;
      } else {
         ArrayList<TimerButton> controls = new ArrayList<>();
         if(cursor.moveToFirst()) {
            do {
               controls.add(this.readControl(device, cursor));
            } while(cursor.moveToNext());
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return controls;
      }
   }

   /**
    * Position counts rows in the order the unsorted query returns them, so position 0 is the first
    * Device row returned.
    */
   public final int getDeviceIdAt(int position) {
      String[] columns = new String[]{deviceColumns[0]};
      Cursor cursor = this.db.query("Device", columns, null, null, null, null, null);
      if(cursor == null) {
         return -1;
      } else {
         cursor.moveToPosition(position);
         int deviceId = cursor.getInt(0);
         cursor.close();
         return deviceId;
      }
   }

   public final ArrayList<DeviceModel> getDevices() {
      Cursor cursor = this.db.rawQuery("SELECT * FROM Device", null);
      if(cursor == null) {
         return null;
      } else {
         ArrayList<DeviceModel> devices = new ArrayList<>();
         if(cursor.moveToFirst()) {
            do {
               devices.add(this.readDevice(cursor));
            } while(cursor.moveToNext());
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return devices;
      }
   }

   /**
    * The message with %device replaced by the name of the first device with this code, or null
    * when the message names %device and no device has the code.
    */
   public final String withDeviceName(String code, String message) {
      ArrayList<DeviceModel> devices = this.findDevices(code);
      if(devices != null && devices.size() > 0) {
         // Example: "Alarm on %device" with a first match named "Depot" becomes "Alarm on Depot".
         return message.replace("%device", devices.get(0).deviceName);
      }
      return message.contains("%device") ? null : message;
   }

   /**
    * Matches key against the number and serialNumber columns as bound arguments; String.valueOf
    * turns a null key into the text "null".
    */
   public final ArrayList<DeviceModel> findDevices(String key) {
      String query = "SELECT * FROM Device WHERE number = ? OR serialNumber = ?";
      String value = String.valueOf(key);
      Cursor cursor = this.db.rawQuery(query, new String[]{value, value});
      if(cursor == null) {
         return null;
      } else {
         ArrayList<DeviceModel> devices = new ArrayList<>();
         if(cursor.moveToFirst()) {
            do {
               devices.add(this.readDevice(cursor));
            } while(cursor.moveToNext());
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return devices;
      }
   }

   /**
    * Builds a DeviceModel from the Device row at the cursor's position. Apart from id, it reads
    * the same columns updateDevice writes, by the same fixed indexes.
    */
   public final DeviceModel readDevice(Cursor cursor) {
      DeviceModel device = new DeviceModel(this.context);
      device.deviceId = cursor.getInt(0);
      device.number = cursor.getString(2);
      device.deviceName = cursor.getString(4);
      device.temperature = cursor.getString(10);
      device.commType = cursor.getInt(12);
      device.code = cursor.getString(13);
      device.checkId = cursor.getString(27);
      device.activationState = cursor.getInt(15);
      String value = cursor.getString(16);
      device.parseStatus(value, false);
      value = cursor.getString(17);
      // A non-empty value marks the device as associating; NULL or "" leaves both fields at their
      // starting values.
      if(value != null && value.length() > 0) {
         device.associating = true;
         device.assocInfo = value;
      }

      String gpsInfo = cursor.getString(18);
      if(gpsInfo != null) {
         // Stored as five '|'-separated fields.
         String[] parts = gpsInfo.split("\\|");
         // Example: "1|47.5|19.0|Depot|5000" sets gpsState 1, the two coordinates, the location
         // text and a timestamp of 5000 ms. Any other part count leaves the GPS fields unset, and
         // a part that fails to parse throws NumberFormatException.
         if(parts.length == 5) {
            device.gpsState = Integer.valueOf(parts[0]);
            device.latitude = Double.valueOf(parts[1]);
            device.longitude = Double.valueOf(parts[2]);
            device.locationText = parts[3];
            // A Calendar is created only if the model has none; an existing one is overwritten in
            // place.
            if(device.timestamp == null) {
               device.timestamp = Calendar.getInstance();
            }

            device.timestamp.setTimeInMillis(Long.valueOf(parts[4]).longValue());
         }
      }

      boolean flag;
      if(cursor.getInt(20) == 1) {
         flag = true;
      } else {
         flag = false;
      }

      device.premium = flag;
      if(cursor.getInt(21) == 1) {
         flag = true;
      } else {
         flag = false;
      }

      device.confirmRequired = flag;
      String fleetPage = cursor.getString(23);
      // NULL leaves the model's jsonList at its starting value.
      if(fleetPage != null) {
         device.jsonList = fleetPage;
      }

      device.simTime = cursor.getLong(24);
      device.simInfo = cursor.getString(25);
      if(cursor.getInt(26) == 1) {
         flag = true;
      } else {
         flag = false;
      }

      device.syncPending = flag;
      return device;
   }

   // Returns one more than the highest id in the given table.
   public final int getMaxId(String table) {
      // Example: highest id 7 gives 8. The method returns -1 only if rawQuery yields no cursor.
      String query = "SELECT Max(id) FROM ".concat(table);
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor != null) {
         cursor.moveToFirst();
         int nextId = cursor.getInt(0) + 1;
         cursor.close();
         return nextId;
      } else {
         return -1;
      }
   }

   /**
    * Returns the first Settings row's clientId, or "" when the table has no rows.
    */
   public final String getClientId() {
      Cursor cursor = this.db.query("Settings", null, null, null, null, null, null);
      String clientId;
      if(cursor.moveToFirst()) {
         clientId = cursor.getString(1);
      } else {
         clientId = "";
      }

      if(!cursor.isClosed()) {
         cursor.close();
      }

      return clientId;
   }

   /**
    * Returns the first Settings row's secret, or "" when the table has no rows; setSecret writes
    * every row.
    */
   public final String getSecret() {
      Cursor cursor = this.db.query("Settings", null, null, null, null, null, null);
      String secret;
      if(cursor.moveToFirst()) {
         secret = cursor.getString(2);
      } else {
         secret = "";
      }

      if(!cursor.isClosed()) {
         cursor.close();
      }

      return secret;
   }

   /**
    * setSecret uses this count to decide whether a row must be created first.
    */
   public final int getSettingsCount() {
      Cursor cursor = this.db.query("Settings", null, null, null, null, null, null);
      if(cursor != null) {
         int count = cursor.getCount();
         cursor.close();
         return count;
      } else {
         return 0;
      }
   }

   /**
    * For controlId 5 this builds "SELECT * FROM Timer WHERE controlId = 5 ORDER BY hour, minute",
    * so timers come back sorted by time of day.
    */
   public final ArrayList<TimerData> getTimers(int controlId) {
      String column = timerColumns[1];
      StringBuilder builder = new StringBuilder();
      String query = builder.append(column).append(" = ").append(controlId).toString();
      StringBuilder queryBuilder = (new StringBuilder()).append("SELECT * FROM Timer WHERE ").append(query).append(" ORDER BY ");
      column = timerColumns[3];
      query = queryBuilder.append(column).toString();
      queryBuilder = (new StringBuilder()).append(query).append(", ");
      column = timerColumns[4];
      query = queryBuilder.append(column).toString();
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor == null) {
         return null;
      } else {
         ArrayList<TimerData> timers = new ArrayList<>();
         if(cursor.moveToFirst()) {
            do {
               timers.add(readTimer(cursor, controlId));
            } while(cursor.moveToNext());
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return timers;
      }
   }

   /**
    * The query filters on the control id only; the device does not narrow it and is just handed to
    * readControl.
    */
   public final TimerButton getControl(DeviceModel device, int controlId) {
      String query = "SELECT * FROM Control WHERE " + controlColumns[0] + " = " + controlId;
      Cursor cursor = this.db.rawQuery(query, null);
      if(cursor == null) {
         return null;
      } else {
         TimerButton control = null;
         if(cursor.moveToFirst()) {
            control = this.readControl(device, cursor);
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }

         return control;
      }
   }

   /**
    * Stores a widget's device and what it shows: control ids with type 0, or one fleet id with
    * type 1.
    */
   public final void insertWidget(int widgetId, int deviceId, ArrayList<Integer> items, int type) {
      // Writes one WidgetDevice row; the same widget id inserted twice gives two rows, which
      // getWidgets returns as two entries.
      ContentValues values = new ContentValues();
      values.put(widgetDeviceColumns[1], widgetId);
      values.put(widgetDeviceColumns[2], deviceId);
      this.db.insert("WidgetDevice", null, values);
      // Each item becomes its own WidgetControl row with the same type; an empty list stores only
      // the device link.
      for(Integer item : items) {
         values = new ContentValues();
         values.put(widgetControlColumns[1], widgetId);
         values.put(widgetControlColumns[2], item);
         values.put(widgetControlColumns[3], type);
         this.db.insert("WidgetControl", null, values);
      }
   }

   /**
    * Builds one entry per WidgetDevice row: the widget id, its device and its control ids. A
    * control row of type 0 is added to controlIds; any other type sets fleetId.
    */
   public final ArrayList<SelectionState> getWidgets() {
      ArrayList<SelectionState> widgets = new ArrayList<>();
      Cursor cursor = this.db.query("WidgetDevice", null, null, null, null, null, null);
      if(cursor.moveToFirst()) {
         do {
            SelectionState widget = new SelectionState();
            widget.widgetId = cursor.getInt(1);
            DeviceModel device = this.getDevice(cursor.getInt(2));
            // A widget whose device is gone is skipped; the scan goes on with the next one.
            if(device == null) {
               continue;
            }

            widget.deviceId = device.deviceId;
            String selection = widgetControlColumns[1] + "=" + widget.widgetId;
            Cursor controlCursor = this.db.query("WidgetControl", null, selection, null, null, null, null);
            if(controlCursor.moveToFirst()) {
               do {
                  if(controlCursor.getInt(3) == 0) {
                     // Each type-0 id is checked by loading the whole control through getControl.
                     TimerButton control = this.getControl(device, controlCursor.getInt(2));
                     // A control id with no Control row ends the loop for this widget: ids read
                     // before it stay and later ones are not added.
                     if(control == null) {
                        break;
                     }

                     widget.controlIds.add(Integer.valueOf(control.controlId));
                  } else {
                     // Any non-zero type sets fleetId; if several such rows exist, the last one
                     // read wins.
                     widget.fleetId = controlCursor.getInt(2);
                  }
               } while(controlCursor.moveToNext());
            }

            // Closed on each pass so that one control cursor per widget is open at a time.
            controlCursor.close();
            widgets.add(widget);
         } while(cursor.moveToNext());
      }

      if(!cursor.isClosed()) {
         cursor.close();
      }

      return widgets;
   }
}
