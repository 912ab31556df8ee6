/*
 * Builds and migrates the app's SQLite schema of eight tables through Android's SQLiteOpenHelper.
 * onCreate writes the full current schema for a database that has no version yet. onUpgrade walks
 * an existing database forward when its stored version is lower than the one given to the
 * constructor. The two paths must stay in step: a fresh database and one upgraded from any older
 * version should end with the same tables and columns.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Device holds every column that later upgrade steps add to it, so a new Device column
        // must be added both here and as a new step in onUpgrade.
        db.execSQL("CREATE TABLE Device (" +
                "id INTEGER PRIMARY KEY, " +
                "hwId INTEGER, " +
                "number TEXT, " +
                "icon TEXT, " +
                "name TEXT, " +
                "password TEXT, " +
                "outputs INTEGER, " +
                "inputs INTEGER, " +
                "hwVersion TEXT, " +
                "firmwareVersion TEXT, " +
                "temperature TEXT, " +
                "colorFilter INTEGER, " +
                "commType INTEGER, " +
                "serialNumber TEXT, " +
                "webasto INTEGER, " +
                "confDone INTEGER, " +
                "lastStatus TEXT, " +
                "assocData TEXT, " +
                "gpsInfo TEXT, " +
                "showVoltage INTEGER, " +
                "connectionProblem INTEGER, " +
                "widgetEnabled INTEGER, " +
                "hasPermission INTEGER, " +
                "fleetpage TEXT, " +
                "SimActTimestamp INTEGER, " +
                "SimActEmail TEXT, " +
                "QRRead INTEGER," +
                "checkId TEXT" +
                ");");
        // Each Control belongs to a Device through deviceId, and State, Timer and WidgetControl
        // refer back to a control through controlId.
        db.execSQL("CREATE TABLE Control (" +
                "id INTEGER PRIMARY KEY, " +
                "deviceId INTEGER, " +
                "name TEXT, " +
                "icon TEXT, " +
                "currentState INTEGER, " +
                "type INTEGER, " +
                "switchingTime INTEGER, " +
                "outputName TEXT, " +
                "outputText TEXT, " +
                "timestamp TEXT, " +
                "internalState INTEGER, " +
                "edge INTEGER, " +
                "alarm INTEGER, " +
                "mute INTEGER, " +
                "outTimeStamp INTEGER, " +
                "outTimeSetMode INTEGER, " +
                "ignoreStatus INTEGER" +
                ");");
        // Actions attach to a State through stateId.
        db.execSQL("CREATE TABLE Action (" +
                "id INTEGER PRIMARY KEY, " +
                "stateId INTEGER, " +
                "type INTEGER, " +
                "str TEXT, " +
                "actionType INTEGER" +
                ");");
        // States chain within one control through prevStateId and nextStateId. No foreign keys are
        // declared, so all of these links are plain integers that the schema does not check.
        db.execSQL("CREATE TABLE State (" +
                "id INTEGER PRIMARY KEY, " +
                "state INTEGER, " +
                "prevStateId INTEGER, " +
                "nextStateId INTEGER, " +
                "controlId INTEGER" +
                ");");
        // This definition must match the Timer table that onUpgrade recreates at step 8, because
        // upgraded databases depend on that copy.
        db.execSQL("CREATE TABLE Timer (" +
                "id INTEGER PRIMARY KEY, " +
                "controlId INTEGER, " +
                "repeat INTEGER, " +
                "hour INTEGER, " +
                "minute INTEGER, " +
                "durationHour INTEGER, " +
                "durationMinute INTEGER, " +
                "enabled INTEGER, " +
                "removeMillis INTEGER, " +
                "timerType INTEGER, " +
                "maxDuration INTEGER, " +
                "comfortLevel INTEGER, " +
                "lat REAL, " +
                "lon REAL, " +
                "address TEXT" +
                ");");
        db.execSQL("CREATE TABLE WidgetDevice (" +
                "id INTEGER PRIMARY KEY, " +
                "widgetId INTEGER, " +
                "deviceId INTEGER" +
                ");");
        db.execSQL("CREATE TABLE WidgetControl (" +
                "id INTEGER PRIMARY KEY, " +
                "widgetId INTEGER, " +
                "controlId INTEGER, " +
                "controlType INTEGER" +
                ");");
        // Settings is also created by upgrade step 18, so databases older than that get it there.
        db.execSQL("CREATE TABLE Settings (" +
                "id INTEGER PRIMARY KEY, " +
                "clientId TEXT, " +
                "secret TEXT, " +
                "registerId TEXT" +
                ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // onCreate never creates Message, so this table exists only in databases from before
         // version 3.
         if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("DROP TABLE IF EXISTS Message;");
        }

        // Each step checks oldVersion alone, and the steps run in order, so one call applies every
        // later step. For example, oldVersion 20 runs steps 21 through 31.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE Timer ADD COLUMN removeMillis INTEGER;");
        }
        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE Device ADD COLUMN colorFilter INTEGER;");
        }
        if(oldVersion < 7) {
            db.execSQL("ALTER TABLE Device ADD COLUMN commType INTEGER;");
        }
        if(oldVersion < 8) {
            db.execSQL("ALTER TABLE Device ADD COLUMN serialNumber TEXT;");
            // Dropping Timer discards all saved timers. The new table already has every current
            // Timer column, which is why steps 29 and 30 skip databases older than 8.
            db.execSQL("DROP TABLE IF EXISTS Timer;");
            db.execSQL("CREATE TABLE Timer (" +
                    "id INTEGER PRIMARY KEY, " +
                    "controlId INTEGER, " +
                    "repeat INTEGER, " +
                    "hour INTEGER, " +
                    "minute INTEGER, " +
                    "durationHour INTEGER, " +
                    "durationMinute INTEGER, " +
                    "enabled INTEGER, " +
                    "removeMillis INTEGER, " +
                    "timerType INTEGER, " +
                    "maxDuration INTEGER, " +
                    "comfortLevel INTEGER, " +
                    "lat REAL, " +
                    "lon REAL, " +
                    "address TEXT" +
                    ");");
        }
        if(oldVersion < 9) {
            db.execSQL("ALTER TABLE Device ADD COLUMN webasto INTEGER;");
        }
        if(oldVersion < 10) {
            db.execSQL("ALTER TABLE Device ADD COLUMN confDone INTEGER;");
            // ALTER TABLE leaves the new column NULL on existing rows, so devices that already
            // existed are marked as configured here.
            db.execSQL("UPDATE Device SET confDone=1;");
        }
        if(oldVersion < 11) {
            db.execSQL("ALTER TABLE Device ADD COLUMN lastStatus TEXT;");
        }
        if(oldVersion < 12) {
            db.execSQL("ALTER TABLE Device ADD COLUMN assocData TEXT;");
        }
        if(oldVersion < 13) {
            // Recreating both widget tables discards every existing widget link.
            db.execSQL("DROP TABLE IF EXISTS WidgetDevice;");
            db.execSQL("DROP TABLE IF EXISTS WidgetControl;");
            db.execSQL("CREATE TABLE WidgetDevice (" +
                    "id INTEGER PRIMARY KEY, " +
                    "widgetId INTEGER, " +
                    "deviceId INTEGER" +
                    ");");
            db.execSQL("CREATE TABLE WidgetControl (" +
                    "id INTEGER PRIMARY KEY, " +
                    "widgetId INTEGER, " +
                    "controlId INTEGER, " +
                    "controlType INTEGER" +
                    ");");
            db.execSQL("ALTER TABLE Device ADD COLUMN gpsInfo TEXT;");
        }
        if(oldVersion < 14) {
            db.execSQL("ALTER TABLE Device ADD COLUMN showVoltage INTEGER;");
        }
        if(oldVersion < 15) {
            db.execSQL("ALTER TABLE Control ADD COLUMN internalState INTEGER;");
            // Existing controls get explicit defaults instead of the NULL that ADD COLUMN leaves.
            db.execSQL("UPDATE Control SET internalState=0;");
        }
        if(oldVersion < 16) {
            db.execSQL("ALTER TABLE Control ADD COLUMN edge INTEGER;");
            db.execSQL("ALTER TABLE Control ADD COLUMN alarm INTEGER;");
            // Existing controls start with edge 0 and alarm 1.
            db.execSQL("UPDATE Control SET edge=0;");
            db.execSQL("UPDATE Control SET alarm=1;");
        }
        if(oldVersion < 17) {
            db.execSQL("ALTER TABLE Control ADD COLUMN mute INTEGER;");
        }
        if(oldVersion < 18) {
            db.execSQL("CREATE TABLE Settings (" +
                    "id INTEGER PRIMARY KEY, " +
                    "clientId TEXT, " +
                    "secret TEXT, " +
                    "registerId TEXT" +
                    ");");
        }
        if(oldVersion < 19) {
            db.execSQL("ALTER TABLE Device ADD COLUMN connectionProblem INTEGER;");
        }
        if(oldVersion < 20) {
            db.execSQL("ALTER TABLE Control ADD COLUMN outTimeStamp INTEGER;");
        }
        if(oldVersion < 21) {
            db.execSQL("ALTER TABLE Control ADD COLUMN outTimeSetMode INTEGER;");
        }
        if(oldVersion < 22) {
            db.execSQL("ALTER TABLE Control ADD COLUMN ignoreStatus INTEGER;");
        }
        if(oldVersion < 23) {
            db.execSQL("ALTER TABLE Device ADD COLUMN widgetEnabled INTEGER;");
        }
        if(oldVersion < 24) {
            db.execSQL("ALTER TABLE Device ADD COLUMN hasPermission INTEGER;");
            // Devices that already existed keep access because hasPermission is set to 1 for every
            // row.
            db.execSQL("UPDATE Device SET hasPermission=1;");
        }
        if(oldVersion < 25) {
            db.execSQL("ALTER TABLE Device ADD COLUMN fleetpage TEXT;");
        }
        // A WidgetControl table recreated above already has controlType
        if(oldVersion >= 13 && oldVersion < 26) {
            db.execSQL("ALTER TABLE WidgetControl ADD COLUMN controlType INTEGER;");
        }
        if(oldVersion < 27) {
            // This resets widgetEnabled to 0 on every device, including values set since step 23.
            db.execSQL("UPDATE Device SET widgetEnabled=0;");
        }
        if(oldVersion < 28) {
            db.execSQL("ALTER TABLE Device ADD COLUMN SimActTimestamp INTEGER;");
            db.execSQL("ALTER TABLE Device ADD COLUMN SimActEmail TEXT;");
            db.execSQL("ALTER TABLE Device ADD COLUMN QRRead INTEGER;");
        }
        // A Timer table recreated above already has these columns
        if(oldVersion >= 8 && oldVersion < 29) {
            // Example: with oldVersion 7, step 8 recreated Timer with these columns, so this block
            // is skipped. With oldVersion 8, the columns are added and existing timers get
            // timerType 0.
            db.execSQL("ALTER TABLE Timer ADD COLUMN timerType INTEGER;");
            db.execSQL("ALTER TABLE Timer ADD COLUMN maxDuration INTEGER;");
            db.execSQL("ALTER TABLE Timer ADD COLUMN comfortLevel INTEGER;");
            db.execSQL("UPDATE Timer SET timerType=0;");
        }
        // This uses the same guard as the block above, because a Timer recreated at step 8 already
        // has lat, lon and address.
        if(oldVersion >= 8 && oldVersion < 30) {
            db.execSQL("ALTER TABLE Timer ADD COLUMN lat REAL;");
            db.execSQL("ALTER TABLE Timer ADD COLUMN lon REAL;");
            db.execSQL("ALTER TABLE Timer ADD COLUMN address TEXT;");
        }
        if(oldVersion < 31) {
            db.execSQL("ALTER TABLE Device ADD COLUMN checkId TEXT;");
        }
    }

    /**
     * When the database is opened, its stored version is compared with the version given here, and
     * that comparison decides whether onCreate or onUpgrade runs.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
