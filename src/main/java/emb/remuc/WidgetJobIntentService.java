package emb.remuc;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.data.SelectionState;

/**
 * Redraws every stored home-screen widget, off the main thread, after a device or control changed.
 */
public class WidgetJobIntentService extends JobIntentService {
	public static final int JOB_ID = 1;

	public static void enqueueWidgetUpdate(Context context, Intent intent) {
		enqueueWork(context, WidgetJobIntentService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		RemucApp app = (RemucApp) getApplicationContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		for (SelectionState widget : app.deviceStore.getWidgets())
			RemucWidget.updateWidget(widget.widgetId, app, manager);
	}
}
