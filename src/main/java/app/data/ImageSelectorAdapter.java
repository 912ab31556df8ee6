/*
 * Backs a selector list with images given as drawable resource ids; getCount and getItem read that
 * list, and the item id is simply the position. getView takes its LayoutInflater from the
 * selector's system service and sets the image of an image_selector_item view to the id at that
 * position.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import emb.remuc.ImageSelector;
import emb.remuc.R;

import java.util.ArrayList;

public final class ImageSelectorAdapter extends BaseAdapter {

	/**
	 * Drawable resource ids, shown in list order.
	 */
	public ArrayList<Integer> images;
	public ImageSelector selector;

	public ImageSelectorAdapter(ImageSelector selector, ArrayList<Integer> images) {
		this.selector = selector;
		this.images = images;
	}

	
	/**
	 * Returns the number of available images.
	 */
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int pos) {
		return images.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	// inflate a new item view for each position and show its image
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater =
			(LayoutInflater) selector.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.image_selector_item, parent, false);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.image_selector_item_image);
		imageView.setImageResource(images.get(pos));

		return view;
	}
}
