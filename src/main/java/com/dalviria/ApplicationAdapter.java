/*
 * Turns a list of AppInfo into list rows. Each row is inflated from the layout given to the
 * constructor, or a recycled view is reused, and is then filled with the app's icon, label and
 * package name.
 */
package com.dalviria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the messaging-app picker: icon, name and package of each app.
 */
public class ApplicationAdapter extends ArrayAdapter<AppInfo>
{
	private final int rowLayout;

	public ApplicationAdapter(Context context, int rowLayout, List<AppInfo> apps)
	{
		super(context, rowLayout, apps);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Reusing convertView avoids inflating a new row on every scroll; attachToRoot is false
		// because the ListView attaches the rows itself.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);

		AppInfo app = getItem(position);
		((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.icon);
		((TextView) row.findViewById(R.id.app_name)).setText(app.appname);
		((TextView) row.findViewById(R.id.app_paackage)).setText(app.pname);

		return row;
	}
}
