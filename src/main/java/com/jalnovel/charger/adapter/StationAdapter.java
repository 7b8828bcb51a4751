/*
 * Binds a list of ChargeStation objects to charger_station_list_item rows, showing the name,
 * address, two counts, the distance from the app's current position, an operator-type icon and an
 * open or closed status. getView reuses rows through a ViewItem holder kept in the view tag and
 * rebinds every field on each call. The ChargeApplication object supplies the current location and
 * address for both the distance and the navigation button. sortList reorders the same list
 * instance the adapter reads, so the caller has to notify the adapter before the new order is
 * drawn.
 */
package com.jalnovel.charger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Held by reference, so changes the caller makes to this list show up on the next getView.
	 */
	List<ChargeStation> list;
	private ChargeApplication app;
	/**
	 * The pattern gives zero-padded 24-hour text, so the plain string comparisons in getView
	 * follow clock order.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	public StationAdapter(Context context, List<ChargeStation> items) {
		this.list = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The cast throws ClassCastException unless the application class is ChargeApplication.
		app = (ChargeApplication) context.getApplicationContext();
	}

	public int getCount() {
		return list.size();
	}

	public ChargeStation getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever sortList reorders the list.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ChargeStation station = list.get(position);
		ViewItem viewItem;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.charger_station_list_item, null);
			viewItem = new ViewItem();
			viewItem.iconView = (ImageView) convertView
					.findViewById(R.id.station_image);
			viewItem.businessTypeImage = (ImageView) convertView
					.findViewById(R.id.businessTypeImage);
			viewItem.tvName = (TextView) convertView
					.findViewById(R.id.tvStationName);
			viewItem.tvAddress = (TextView) convertView
					.findViewById(R.id.tvStationAddress);
			viewItem.tvJLCount = (TextView) convertView
					.findViewById(R.id.tvJLCount);
			viewItem.tvZLCount = (TextView) convertView
					.findViewById(R.id.tvZLCount);
			viewItem.tvDistance = (TextView) convertView
					.findViewById(R.id.tvDistance);
			viewItem.btnNavigation = (ImageView) convertView
					.findViewById(R.id.btnNavigation);
			viewItem.tvBusinessStatus = (TextView) convertView
					.findViewById(R.id.tvBusinessStatus);
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		}
		// set on every bind so a recycled row navigates to its current station
		viewItem.btnNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.mapNavigation(context, app.getCurrentLatLng(), station.getLatLng(),
						TextUtils.isEmpty(app.getAddress()) ? "当前位置" : app.getAddress(), station.address);
			}
		});

		// The default icon is set explicitly so a recycled row never keeps the previous station's
		// picture.
		if (!TextUtils.isEmpty(station.pic1)) {
			viewItem.iconView.setImageBitmap(Util.stringtoBitmap(station.pic1));
		}else{
			viewItem.iconView.setImageResource(R.drawable.icon_default_station);
		}
		// A businessType of 0 selects the self-business icon, and any other value selects the
		// other icon.
		viewItem.businessTypeImage
		        .setImageResource(station.businessType == 0 ? R.drawable.icon_self_business: R.drawable.icon_other_business);
		viewItem.tvName.setText(station.name);
		viewItem.tvAddress.setText(station.address);
		viewItem.tvJLCount.setText(String.valueOf(station.getJLCount()));
		viewItem.tvZLCount.setText(String.valueOf(station.getZLCount()));
		viewItem.tvDistance
		        .setText(Util.calculationDistance(app.getCurrentLatLng(), station.latitude, station.longitude));
		// Opening uses the start time inclusively and the end time exclusively. For example, with
		// hours "08:00:00" to "22:00:00", "21:59:59" shows as open in blue, while "22:00:00" shows
		// as resting in red.
		if (station.businessStartTime != null && station.businessEndTime != null) {
			Date date = new Date();
			String currentTime = sdf.format(date);
			if (currentTime.compareTo(station.businessStartTime) >= 0 && currentTime.compareTo(station.businessEndTime) < 0) {
				viewItem.tvBusinessStatus.setText("营业中");
				viewItem.tvBusinessStatus.setTextColor(Color.BLUE);
			} else {
				viewItem.tvBusinessStatus.setText("休息中");
				viewItem.tvBusinessStatus.setTextColor(Color.RED);
			}
		} else {
			// Clears the text so a recycled row does not show the previous station's status.
			viewItem.tvBusinessStatus.setText("");
		}

		return convertView;
	}

	class ViewItem {
		ImageView iconView;
		ImageView businessTypeImage;
		TextView tvName;
		TextView tvAddress;
		TextView tvJLCount;
		TextView tvZLCount;
		TextView tvDistance;
		TextView tvBusinessStatus;
		ImageView btnNavigation;
	}

	/**
	 * orderType 0 sorts by distance from the current location and 1 sorts by price. Any other
	 * value, or an empty list, leaves the order unchanged.
	 */
	public void sortList(int orderType){
		 if (list.size()>0) {
			if (orderType == 0) {
				ChargeStation.sortByDistance(list, app.getCurrentLatLng());
			} else if (orderType == 1) {
				ChargeStation.sortByPrice(list);
			}
		}
	}
}
