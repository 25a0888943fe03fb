/*
 * Renders each Lap of the backing list as one row of R.layout.row_layout for a list view. For
 * every row it formats the lap number and times, reads the speed unit from shared preferences to
 * pick km/h or mph text, paints best laps green, and shows or hides the two speed fields according
 * to showAll, which callers set with setShowAll before the list is redrawn.
 */
package br.com.telvovik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.telvovik.R;
import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.model.Lap;
import br.com.telvovik.util.CronoTimeFormatter;
import br.com.telvovik.util.GeoFunctionsUtil;

import java.text.DecimalFormat;
import java.util.List;

public class LapAdapter extends ArrayAdapter<Lap> {
	
	/**
	 * Pads lap numbers to at least three digits: lap 7 shows as "007", lap 42 as "042", and lap
	 * 1234 stays "1234".
	 */
	private static final String THREE_ZEROS_FORMATTER = "000";
	private final Context context;
	private final List<Lap> objects;
	private final DecimalFormat decimalFormat;
	/**
	 * Starts false, so the speed fields stay hidden until setShowAll(true) is called.
	 */
	private boolean showAll;
	
	private static final String SPACE = " ";
	
	public LapAdapter(Context context, List<Lap> objects) {
		super(context, R.layout.row_layout, objects);
		this.context = context;
		this.objects = objects;
		decimalFormat = new DecimalFormat(THREE_ZEROS_FORMATTER);
	}
	
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	
	/**
	 * A fresh row is inflated on every call and convertView is not reused, so no colour or
	 * visibility set for an earlier lap can carry over to this one.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_layout, parent, false);
	
		TextView totalTime = (TextView) rowView.findViewById(R.id.totalTime);
		TextView numberLap = (TextView) rowView.findViewById(R.id.numberLap);
		TextView time = (TextView) rowView.findViewById(R.id.time);
		TextView avgSpeed = (TextView) rowView.findViewById(R.id.avgSpeed);
		TextView topSpeed = (TextView) rowView.findViewById(R.id.topSpeed);

		
		numberLap.setText(decimalFormat.format(objects.get(position).getNumber()));
		
		SharedPreferences sharedpreferences = context.getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
		
		// Read for each row, so a unit change in preferences shows on the next redraw; 0, which is
		// also the default when the key is unset, means km/h, and any other value means mph.
		int unit = sharedpreferences.getInt(PreferencesConstants.UNIT, 0);		
		
		long tempo = objects.get(position).getTime();
		long tempoTotal = objects.get(position).getTotalTime();
		float speedAvg = objects.get(position).getAvgSpeed();
		float speedTop = objects.get(position).getTopSpeed();
		
		time.setText(CronoTimeFormatter.chronoFormatterMillis(tempo));
		totalTime.setText(CronoTimeFormatter.chronoFormatterMillis(tempoTotal));
		
		if(unit == 0){
			avgSpeed.setText(GeoFunctionsUtil.getSpeedTexFormattedKmh(speedAvg) + SPACE + context.getResources().getString(R.string.kmh));
			topSpeed.setText(GeoFunctionsUtil.getSpeedTextKmh(speedTop) + SPACE + context.getResources().getString(R.string.kmh));
		} else {
			avgSpeed.setText(GeoFunctionsUtil.getSpeedTextFormattedMph(speedAvg) + SPACE + context.getResources().getString(R.string.mph));
			topSpeed.setText(GeoFunctionsUtil.getSpeedTextMph(speedTop) + SPACE + context.getResources().getString(R.string.mph));
		}
		
		// Only best laps get a colour here; other rows keep the layout's default colour because
		// each row view is new.
		if(objects.get(position).isBestLap()) {
			numberLap.setTextColor(Color.GREEN);
			time.setTextColor(Color.GREEN);
			totalTime.setTextColor(Color.GREEN);
			avgSpeed.setTextColor(Color.GREEN);
			topSpeed.setTextColor(Color.GREEN);
		}
		
		if(showAll) {
			avgSpeed.setVisibility(View.VISIBLE);
			topSpeed.setVisibility(View.VISIBLE);
		} else {
			avgSpeed.setVisibility(View.GONE);
			topSpeed.setVisibility(View.GONE);
		}

		return rowView;
	}

}
