package ralrevo.net;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import items.ListItem;

/**
 * Adapter of ListItem rows for the list views (layout list_item: icon, title, value) and the
 * spinners (the layout given, e.g. item_dropdown, and list_item rows when open). It keeps the
 * caller's list, so a change of the list followed by notifyDataSetChanged() is shown.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

	private int layout;

	public ListAdapter(Context context, ArrayList<ListItem> items) {
		this(context, R.layout.list_item, items);
	}

	public ListAdapter(Context context, int layout, ArrayList<ListItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	/**
	 * Position of the row with that id, -1 if there is none.
	 */
	public int getPosition(String id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).id.equals(id)) return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ListItem item = getItem(position);

		if (view instanceof TextView) {
			((TextView) view).setText(item.title);
		} else {
			((TextView) view.findViewById(R.id.title)).setText(item.title);
			TextView value = view.findViewById(R.id.value);
			value.setText(item.value);
			value.setVisibility(item.value == null || item.value.length() == 0 ? View.GONE : View.VISIBLE);
			ImageView icon = view.findViewById(R.id.icon);
			if (item.icon != 0) icon.setImageResource(item.icon);
			else icon.setImageDrawable(null);
		}
		view.setBackgroundColor(item.next || item.isactive ? Color.parseColor("#2E7D32") : Color.TRANSPARENT);
		return view;
	}

	/**
	 * The open spinner shows whole rows (icon, title, value: a mark's coordinates, the current fix),
	 * the closed one only the title.
	 */
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
		return getView(position, view, parent);
	}
}
