/*
 * Shows a list of eleven drawable ids and returns the tapped one to the calling activity. onCreate
 * fills iconIds, hands the list to ImageSelectorAdapter and registers itself for item clicks.
 * onItemClick puts the tapped id under "icon" and finishes with RESULT_OK.
 */
package emb.remuc;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.ArrayList;

import app.data.ImageSelectorAdapter;

public class ImageSelector extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Raw list of boxed Integer resource ids; its order is the row order, which onItemClick relies
	 * on.
	 */
	public ArrayList iconIds = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iconIds = new ArrayList();
		iconIds.add(R.drawable.alarm_on);
		iconIds.add(R.drawable.alert_on);
		iconIds.add(R.drawable.car_on);
		iconIds.add(R.drawable.drop_on);
		iconIds.add(R.drawable.embelogo_on);
		iconIds.add(R.drawable.fan_on);
		iconIds.add(R.drawable.flame_on);
		iconIds.add(R.drawable.home_on);
		iconIds.add(R.drawable.lock_closed_on);
		iconIds.add(R.drawable.lock_open_on);
		iconIds.add(R.drawable.warming_on);

		this.setContentView(R.layout.image_selector);
		final var adapter = new ImageSelectorAdapter(this, iconIds);
		this.setListAdapter(adapter);
		this.getListView().setOnItemClickListener(this);
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		final var result = new Intent();
		// Position indexes the same list given to the adapter, so tapping the third row returns
		// car_on; the cast works because each element is an Integer.
		result.putExtra("icon", (Serializable) iconIds.get(position));
		this.setResult(Activity.RESULT_OK, result);
		this.finish();
	}
}
