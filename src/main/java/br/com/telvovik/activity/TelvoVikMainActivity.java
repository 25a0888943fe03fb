/*
 * Drives the main lap-timer screen. On launch it restores a saved clock and lap list from shared
 * preferences and the lap table. Taps, volume keys and menu items then start, stop, lap and reset
 * the clock, in either a manual mode or a GPS mode. In GPS mode a bound location service reports
 * finish-line crossings, speed and signal accuracy through a listener that adds laps and updates
 * the signal bar. Stopping through the button or the drag control saves the clock values and
 * appends only the laps not yet stored, tracked by persistIndex, and reset clears both. Laps can
 * be exported by email as an HTML body or as an attached .xls workbook built with Apache POI.
 */
package br.com.telvovik.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.telvovik.R;
import br.com.telvovik.adapter.LapAdapter;
import br.com.telvovik.constant.ColorConstants;
import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.constant.TelvoVikConstants;
import br.com.telvovik.db.table.LapTable;
import br.com.telvovik.dialog.TelvoVikAlertDialog;
import br.com.telvovik.model.Clock;
import br.com.telvovik.model.Lap;
import br.com.telvovik.service.TelvoVikGPSService;
import br.com.telvovik.util.CronoTimeFormatter;
import br.com.telvovik.util.GeoFunctionsUtil;
import br.com.telvovik.widget.Chronometer;
import br.com.telvovik.widget.DragDropButton;
import br.com.telvovik.widget.GpsSignalBar;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The lint suppression covers the SimpleDateFormat that sendEmail builds from the date_format
 * string resource without a locale argument.
 */
@SuppressLint("SimpleDateFormat")
public class TelvoVikMainActivity extends Activity{
	
	private PublisherAdView adView;
	
	/**
	 * DecimalFormat pattern that pads lap numbers to at least three digits in the HTML export: 7
	 * becomes 007, and 1234 stays 1234.
	 */
	private static final String FORMAT = "000";
	
	/**
	 * Request code for ConfigurationActivity; onActivityResult applies returned settings only for
	 * this code.
	 */
	private static int REQUEST_CODE_CONFIG = 1;
	/**
	 * Request code used when opening the system location settings; on return the location
	 * permission is checked again.
	 */
	private static int REQUEST_LOCATION = 2;
	private static final String EXCEL_TAG = "ExcelPP";
	
	private Chronometer mChronometer;    
	private DragDropButton btnDragDrop;
	private Button btnStartStop, btnResetLap;
	private LinearLayout layoutBasic, layoutGPS;
	private RelativeLayout layoutBtnDrag;
	private GpsSignalBar gpsSignalBar;
	
	/**
	 * gpsMode mirrors the GPS_MODE_SELECTION preference or the last value returned by the settings
	 * screen. isStart is true while the chronometer runs in either mode and decides what the
	 * buttons and volume keys do.
	 */
	private boolean gpsMode, isStart;
	
	private LapAdapter lapAdapter;
	
	/**
	 * Value handed to FinishLineActivity. changeOrientation stores an ActivityInfo constant here,
	 * while onActivityResult stores the raw code received from the settings screen.
	 */
	private int orientation;
	/**
	 * Index of the last lap already written to the lap table, -1 when none. updateAllLaps inserts
	 * only the laps beyond it, loadLaps sets it to the loaded count minus one, and reset sets it
	 * back to -1.
	 */
	private int persistIndex = -1;
	/**
	 * True when there is clock or lap data that a reset could erase; reset taps open the
	 * confirmation dialog only while it is true.
	 */
	private boolean isReset = false;
	
	/**
	 * These codes are matched in onRequestPermissionsResult to pick which denial message to show.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 98;
	private static final int PERMISSIONS_REQUEST_LOCATION = 99;
	
	/**
	 * One intent is reused to start, bind, stop and unbind the GPS service; each start first puts
	 * the chronometer base time into it as an extra.
	 */
	private Intent gpsIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		
		// mChronometer must be looked up before this call because loadClockPersisted reads its
		// current lap list size. The laps come from the table before the adapter is tied to the
		// chronometer's list.
		Clock clock = loadClockPersisted();
		mChronometer.setData(clock, loadLaps());
		
		layoutBasic = (LinearLayout) findViewById(R.id.layout_basic);
		layoutGPS = (LinearLayout) findViewById(R.id.layout_gps);
		
		gpsIntent = new Intent(this, TelvoVikGPSService.class);
		
		btnStartStop = (Button) findViewById(R.id.btnStartStop);
		btnResetLap = (Button) findViewById(R.id.btnResetLap);
		
		ListView lapListView = (ListView) findViewById(R.id.voltasListView);
		
		// The adapter wraps the chronometer's own lap list, so laps added by lap() appear after
		// notifyDataSetChanged without copying. It must exist before changePainelUnit and
		// changeGPSMode below, which both notify it.
		lapAdapter = new LapAdapter(this, mChronometer.getlLaps());
		
		Button btnGpsStart = (Button) findViewById(R.id.btnGpsStart),
				btnGpsReset = (Button) findViewById(R.id.btnGpsReset);
		
		gpsSignalBar = (GpsSignalBar) findViewById(R.id.gps_signal);
		gpsSignalBar.setLevel(0);
									   
		layoutBtnDrag = (RelativeLayout) findViewById(R.id.layout_btn_drag);
		btnDragDrop = (DragDropButton) findViewById(R.id.dragDropButton);
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		
		// verificando configuracoes compartilhadas
		gpsMode = prefs.getBoolean(PreferencesConstants.GPS_MODE_SELECTION, false);
		// Missing preferences default to 0, which gives the green panel, sensor orientation and
		// unit code 0.
		int painelColor = prefs.getInt(PreferencesConstants.PAINEL_COLOR, 0);
		int newOrientation = prefs.getInt(PreferencesConstants.ORIENTATION_SELECTION, 0);
		int newUnit = prefs.getInt(PreferencesConstants.UNIT, 0);
		
		// Order matters: the layouts, buttons and gpsIntent must already be set because
		// changeGPSMode touches them. isStart is still false here, so a launch in GPS mode only
		// shows the start layout and does not start the service.
		changePainelColor(painelColor);
		changeOrientation(newOrientation);
		changePainelUnit(newUnit); 
		changeGPSMode(gpsMode);
		
		createAd();
		
		btnStartStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execButtonStartStop();
			}
		});
		
		btnResetLap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execuButtonResetLap();
			}
		});
		
		btnGpsReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execButtonResetGPS();
			}
		});
		
		btnGpsStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execButtonStartGPS();
			}
		});
		
		// dragEnd is how a GPS run ends. It hides the ad, lets the screen sleep, stops and unbinds
		// the service, stops the clock, and saves the clock and any new laps before showing the
		// GPS start controls again.
		btnDragDrop.setOnDragListener(new DragDropButton.OnDragListener() {
			@Override
			public void dragEnd(DragDropButton v) {
				findViewById(R.id.publisherAdView).setVisibility(LinearLayout.GONE);
				findViewById(R.id.mainLayout).setKeepScreenOn(false);
				
				// Stop and unbind share one try because unbindService throws when the connection
				// is not bound. The warning is logged and the rest of the stop still runs.
				try {
					stopService(gpsIntent);
					unbindService(mConnection);
				} catch (Exception e) {
					Log.w("unbindservice", "Erro ao fazer o unbind do servico", e);
				}
				
				mChronometer.stop();
				
				saveClockRegistred(mChronometer.getClockInfo());
				updateAllLaps(mChronometer.getlLaps());
				layoutBtnDrag.setVisibility(View.GONE);
				
				layoutGPS.setVisibility(View.VISIBLE);
				gpsSignalBar.setLoading(false);
				
				// With isStart false, the next volume-up goes to execButtonStartGPS instead of the
				// drag stop.
				isStart = false;
				getActionBar().show();
			}
		});
		
		lapListView.setAdapter(lapAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    // Volume up acts as start or stop and volume down as reset or lap. Both keys return true
	    // for every action, so neither the press nor the release reaches the system volume
	    // control.
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	// Volume up fires on key release while volume down fires on key press, so each
	        	// physical press triggers exactly one action.
	        	if(action == KeyEvent.ACTION_UP){
	        		// In GPS mode with a run in progress, both keys end the run through the drag
	        		// control; otherwise they mirror the on-screen buttons.
	        		if(gpsMode){
	        			if(!isStart){
	        				execButtonStartGPS();
	        			}else{
	        				btnDragDrop.callOnDrag();
	        			}
	        		}else{
	        			execButtonStartStop();
	        		}
	        	}
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	if(action == KeyEvent.ACTION_DOWN){
	        		if(gpsMode){
	        			if(!isStart){
	        				execButtonResetGPS();
	        			}else{
	        				btnDragDrop.callOnDrag();
	        			}
	        		}else{
	        			execuButtonResetLap();
	        		}
	        	}
	            return true;
	        default:
	            return super.dispatchKeyEvent(event);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing it, so the activity, its running
		// chronometer and a bound GPS service stay alive.
		moveTaskToBack(true);
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Click listeners are attached directly to the menu items; each returns true to mark the
		// click as handled.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem mailItem = menu.findItem(R.id.action_send_mail);
		MenuItem finishLineItem = menu.findItem(R.id.action_finish_line);
		MenuItem settingsItem = menu.findItem(R.id.action_settings);
		
		mailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				exportLaps(item);
				return true;
			}
		});
		
		finishLineItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				finishLineActivity(item);
				return true;
			}
		});
		
		settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				configActivity(item);
				return true;
			}
		});
		

		return super.onCreateOptionsMenu(menu);
	}
	
	public void finishLineActivity(MenuItem item){
		Intent i = new Intent(this, FinishLineActivity.class);
		i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, orientation);
		// This is the same launch execButtonStartGPS falls back to when no finish line is saved.
		startActivity(i);
	}
	
	public void configActivity(MenuItem item){
		// The result is handled in onActivityResult under REQUEST_CODE_CONFIG.
		startActivityForResult(new Intent(this, ConfigurationActivity.class), REQUEST_CODE_CONFIG);
	}

	public void exportLaps(MenuItem item){
		SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		
		int exportType = prefs.getInt(PreferencesConstants.TYPE_EXPORT, 0);
		int unit = prefs.getInt(PreferencesConstants.UNIT, 0);
		
		// TYPE_EXPORT 1 sends the laps as an HTML mail body; 0, a missing preference and any other
		// value send the Excel attachment.
		switch (exportType) {
			case 1:
				sendEmail(false, unit);
				break;
			case 0:
				sendEmail(true, unit);
				break;
			default:
				sendEmail(true, unit);
				break;
		}
		
	}

	private void sendEmail(boolean excel, int unit){
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/html");
		
		final SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.date_format));
		// The subject is the subject string followed by the current date, formatted with the
		// date_format resource pattern.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject) + " " + format.format(Calendar.getInstance().getTime()));
		// nome do arquivo excel
		String asset = getResources().getString(R.string.excel_file_name);
		if(excel == true){
			
			// The storage permission is requested first. On Android 6 and later the method returns
			// without sending while it is not granted, so the user must choose export again after
			// granting.
			verifyStoragePermission();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					return;
				}
			}
			
			// Nothing is sent when writing fails, because saveExcelFile has already shown a
			// message in that case.
			if(saveExcelFile(this, asset, mChronometer.getlLaps(), unit)){
				
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
						Html.fromHtml("<p>" + getResources().getString(R.string.signature) + "</p>"));
				// levantando arquivo excel
				final File dir = new File (getExternalFilesDir(null) + "/" + asset);
				
				// FileProvider turns the file into a content URI under this authority, which has
				// to match the provider declared for the app. FLAG_GRANT_READ_URI_PERMISSION lets
				// the chosen mail app read it.
				Uri uri = FileProvider.getUriForFile(getApplicationContext(), "br.com.telvovik.fileprovider", 
						dir);
				
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// anexo
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				
				try {
					 startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
					 // deleteOnExit only schedules removal for when the VM exits, so the file
					 // stays readable while the mail app attaches it. The next export overwrites
					 // it.
					 if(excel){
						// deleta arquivo gerado dps de ser enviado.
						 new File(getExternalFilesDir(null), asset).deleteOnExit();
					 }
					 
				}catch (ActivityNotFoundException exception){
					// se nao houver gerenciador de email no aparelho.
					Toast.makeText(TelvoVikMainActivity.this, 
							getResources().getString(R.string.no_email_instaled), 
								Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}else{
			
			// Builds the body as a bold header line of lap, time and total time, plus average and
			// top speed in GPS mode. One line per lap follows, with fields separated by " | ".
			final StringBuilder body = new StringBuilder();
			body.append("<b><p>");
			body.append(getResources().getString(R.string.lap));
			body.append(" | ");
			body.append(getResources().getString(R.string.time));
			body.append(" | ");
			body.append(getResources().getString(R.string.totaltime));
			if(gpsMode){
				body.append(" | ");
				body.append(getResources().getString(R.string.avg));
				body.append(" | ");
				body.append(getResources().getString(R.string.topspeed));
			}
			body.append("</p></b></br>");
			
			DecimalFormat decFmt = new DecimalFormat(FORMAT);
			
			// Holds the lap list's monitor for the whole walk; this only excludes other code that
			// synchronizes on the same list object.
			synchronized (mChronometer.getlLaps()) {
				
				if(mChronometer.getlLaps() != null && !mChronometer.getlLaps().isEmpty()) {
					
					// Walks from the last index down to 0; a best lap is wrapped in <u> so it
					// shows underlined.
					for(int i = (mChronometer.getlLaps().size() - 1); i >= 0; i--){

						if (mChronometer.getlLaps().get(i).isBestLap()) {
							body.append("<u>");
						}
						// Lap 7 is written as 007, followed by the lap time and the total time
						// formatted by chronoFormatterMillis.
						body.append(decFmt.format(mChronometer.getlLaps().get(i).getNumber())).append(" | ");
						body.append(CronoTimeFormatter.chronoFormatterMillis(mChronometer.getlLaps().get(i).getTime())).append(" | ");
						body.append(CronoTimeFormatter.chronoFormatterMillis(mChronometer.getlLaps().get(i).getTotalTime()));
						if(gpsMode){
							body.append(" | ");
							// Unit 0 writes km/h values and labels, and any other unit writes mph.
							// The average goes through the formatted helper and the top speed
							// through the plain one.
							if(unit == 0){
								body.append(GeoFunctionsUtil.getSpeedTexFormattedKmh(mChronometer.getlLaps().get(i).getAvgSpeed()))
									.append(" ").append(getResources().getString(R.string.kmh)).append(" | ").
									append(GeoFunctionsUtil.getSpeedTextKmh(mChronometer.getlLaps().get(i).getTopSpeed())).append(" ").append(getResources().getString(R.string.kmh));
							}else{
								body.append(GeoFunctionsUtil.getSpeedTextFormattedMph(mChronometer.getlLaps().get(i).getAvgSpeed())).append(" ")
								.append(getResources().getString(R.string.mph)).append(" | ").
								append(GeoFunctionsUtil.getSpeedTextMph(mChronometer.getlLaps().get(i).getTopSpeed())).append(" ").
								append(getResources().getString(R.string.mph));
							}
						}
						if (mChronometer.getlLaps().get(i).isBestLap()) {
							body.append("</u>");
						}
						body.append("<br>");
					}
				}
				
				body.append("<p>").append(getResources().getString(R.string.signature)).append("</p>");
			} // fim synchronized
			
			// Html.fromHtml turns the markup into styled text for EXTRA_TEXT.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
			try {
			
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
			 
			}catch (ActivityNotFoundException exception){
				// se nao houver gerenciador de email no aparelho.
				Toast.makeText(TelvoVikMainActivity.this, 
						getResources().getString(R.string.no_email_instaled), 
							Toast.LENGTH_SHORT).show();
				}
			}
	}
	
	/**
	 * Returns true only when the workbook was written. It shows a toast and returns false when
	 * external storage is missing or read-only, or when writing throws.
	 */
	private boolean saveExcelFile(Context context, String fileName, List<Lap> laps, int spinnerIndexUnit) {
		
		// check if available and not read only
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
			Toast.makeText(this, R.string.storage_not_available, Toast.LENGTH_LONG).show();
			return false;
		}
 
		boolean success = false;
 
		// HSSFWorkbook produces the binary .xls format, and the header style is built on it before
		// any sheet exists.
		final Workbook wb = new HSSFWorkbook();
		final CellStyle cs = wb.createCellStyle();
		// cabecalho: fundo cinza solido com texto branco em negrito
		cs.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
		Font font = wb.createFont();    
		font.setColor(IndexedColors.WHITE.getIndex());
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cs.setFont(font);
		
		// Style for every cell of the best lap: bold text with no fill.
		final CellStyle csBoldBest = wb.createCellStyle();
		Font font2 = wb.createFont();
		font2.setBoldweight(Font.BOLDWEIGHT_BOLD);
		csBoldBest.setFont(font2);
		
		// Row 0 holds the header. Header cells 3 and 4 exist only in GPS mode, matching the speed
		// cells of the data rows.
		Sheet sheet = wb.createSheet(getResources().getString(R.string.app_name));
		Row firstRow = sheet.createRow(0);
		
		Cell lapCell = firstRow.createCell(0);
		lapCell.setCellValue(getResources().getString(R.string.lap));
		lapCell.setCellStyle(cs);
		
		Cell timeCell = firstRow.createCell(1);
		timeCell.setCellValue(getResources().getString(R.string.time));
		timeCell.setCellStyle(cs);

		Cell totalTimeCell = firstRow.createCell(2);
		totalTimeCell.setCellValue(getResources().getString(R.string.totaltime));
		totalTimeCell.setCellStyle(cs);

		if(gpsMode){
			Cell avgSpeedCell = firstRow.createCell(3);
			avgSpeedCell.setCellValue(getResources().getString(R.string.avg));
			avgSpeedCell.setCellStyle(cs);
			
			Cell topSpeedCell = firstRow.createCell(4);
			topSpeedCell.setCellValue(getResources().getString(R.string.topspeed));
			topSpeedCell.setCellStyle(cs);
		}
		
		// The lock is taken before the null test, so laps must not be null here; both callers pass
		// the chronometer's list.
		synchronized (laps) {
			
			if(laps != null && !laps.isEmpty()) {
				
				int row = 1;
				
				// Rows are filled from the last list index down to 0, starting at sheet row 1.
				// With three laps, index 2 goes to row 1 and index 0 to row 3.
				for(int i = laps.size() - 1; i >= 0; i--){
					
					Row lap = sheet.createRow(row);
					
					Cell c01 = lap.createCell(0);
					// The lap number is stored as a numeric cell, while times and speeds are
					// stored as formatted text.
					c01.setCellValue(laps.get(i).getNumber().intValue());
					if (laps.get(i).isBestLap()) c01.setCellStyle(csBoldBest);
					
					Cell c02 = lap.createCell(1);
					c02.setCellValue(CronoTimeFormatter.chronoFormatterMillis(laps.get(i).getTime()));
					if (laps.get(i).isBestLap()) c02.setCellStyle(csBoldBest);

					Cell c03 = lap.createCell(2);
					c03.setCellValue(CronoTimeFormatter.chronoFormatterMillis(laps.get(i).getTotalTime()));
					if (laps.get(i).isBestLap()) c03.setCellStyle(csBoldBest);
					if(gpsMode){
						
						// Each speed cell holds the formatted value followed by a space and the
						// unit label from resources.
						StringBuilder speed = new StringBuilder();
						StringBuilder topSpeed = new StringBuilder();
						
						if(spinnerIndexUnit == 0){
							speed.append(GeoFunctionsUtil.getSpeedTexFormattedKmh(laps.get(i).getAvgSpeed()))
								.append(" ").append(getResources().getString(R.string.kmh));
							topSpeed.append(GeoFunctionsUtil.getSpeedTextKmh(laps.get(i).getTopSpeed()))
							.append(" ").append(getResources().getString(R.string.kmh));
						}else{
							speed.append(GeoFunctionsUtil.getSpeedTextFormattedMph(laps.get(i).getAvgSpeed())).append(" ")
							.append(getResources().getString(R.string.mph));
							topSpeed.append(GeoFunctionsUtil.getSpeedTextMph(laps.get(i).getTopSpeed())).append(" ")
							.append(getResources().getString(R.string.mph));
						}
						
						Cell avg = lap.createCell(3);
						avg.setCellValue(speed.toString());
						if (laps.get(i).isBestLap()) avg.setCellStyle(csBoldBest);
						
						Cell top = lap.createCell(4);
						top.setCellValue(topSpeed.toString());
						if (laps.get(i).isBestLap()) top.setCellStyle(csBoldBest);
					}
					
					row++;
					
				}
				
			}
		
		}
		
		// Column width is counted in 1/256 of a character, so 30*250 = 7500 gives each column room
		// for about 29 characters.
		sheet.setColumnWidth(0, 30*250);
		sheet.setColumnWidth(1, 30*250);
		sheet.setColumnWidth(2, 30*250);
		if(gpsMode){
			sheet.setColumnWidth(3, 30*250);
			sheet.setColumnWidth(4, 30*250);
		}
		
		FileOutputStream outputStream = null;
		
		// This is the same location sendEmail builds from getExternalFilesDir(null) plus the name;
		// FileOutputStream replaces any earlier export.
		File file = new File(context.getExternalFilesDir(null), fileName);
		try {
			
			outputStream = new FileOutputStream(file);
			wb.write(outputStream);
			success = true;
			
		} catch (IOException e) {
 
			Toast.makeText(this, R.string.excel_generated_error, Toast.LENGTH_LONG).show();
			
		}catch (Exception e) {
 
			// Any other failure while writing also leaves success false and shows the same
			// message.
			Toast.makeText(this, R.string.excel_generated_error, Toast.LENGTH_LONG).show();
			
		}finally {
 
			// The stream is closed in every case; a failure to close is only logged and does not
			// change the result.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
				Log.i(EXCEL_TAG, "Problema ao fechar arquivo excel");
			}
		}
 
		return success;
	}
	
	public boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED_READ_ONLY counts as read-only; other states are rejected by
	    // isExternalStorageAvailable instead.
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	public boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts as available, so a read-only mount fails this check as well.
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each setting returned by ConfigurationActivity is applied only if its key is present in
		// the result extras.
		if(requestCode == REQUEST_CODE_CONFIG){
			if (resultCode == Activity.RESULT_OK) {
				// verificando mudanca de modo gps
				if(data.getExtras().containsKey(TelvoVikConstants.MESSAGE_GPS_MODE)){
					boolean newGPSMode = data.getExtras().getBoolean(TelvoVikConstants.MESSAGE_GPS_MODE);
					gpsMode = newGPSMode;
					
					changeGPSMode(newGPSMode);
				}
				if(data.getExtras().containsKey(TelvoVikConstants.MESSAGE_PANEL_COLOR)){
					changePainelColor(data.getExtras().getInt(TelvoVikConstants.MESSAGE_PANEL_COLOR, 0));
					
				}
				if(data.getExtras().containsKey(TelvoVikConstants.MESSAGE_ORIENTATION)){
					// Codes from the settings screen: 1 is portrait, 0 is landscape, and 4 or
					// anything else is sensor. The raw code, not the ActivityInfo constant, is
					// then kept in orientation.
					int newOrientation = data.getExtras().getInt(TelvoVikConstants.MESSAGE_ORIENTATION, 4);
					switch (newOrientation) {
					case 1:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					case 0:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case 4:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
					default:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
					}
					orientation = newOrientation;
				}
				if(data.getExtras().containsKey(TelvoVikConstants.MESSAGE_UNIT)){
					changePainelUnit(data.getExtras().getInt(TelvoVikConstants.MESSAGE_UNIT, 0));
				}
			}
		}else if(requestCode == REQUEST_LOCATION){
			// Back from the system location settings, this asks for the location permission if it
			// is still missing.
			verifyLocationPermission();
		}
	}
	
	/**
	 * Switches the visible controls between the manual buttons and the GPS layout. It also starts
	 * or stops the GPS service when the mode changes during a run.
	 */
	private void changeGPSMode(boolean newGPSMode) {
		if(newGPSMode){
			layoutBasic.setVisibility(LinearLayout.GONE);
			
			// Switching to GPS during a run starts the service with the current base time and
			// shows the drag control used to stop it.
			if(isStart){
				layoutGPS.setVisibility(LinearLayout.GONE);
				layoutBtnDrag.setVisibility(LinearLayout.VISIBLE);
				gpsIntent.putExtra(TelvoVikConstants.MESSAGE_BASE_TIME, mChronometer.getBase());
				startService(gpsIntent);
				bindService(gpsIntent, mConnection, Context.BIND_AUTO_CREATE);
			}else{
				layoutGPS.setVisibility(LinearLayout.VISIBLE);
				layoutBtnDrag.setVisibility(LinearLayout.GONE);
			}
			
			mChronometer.showSpeed(true);
			
			// The speed columns are shown only in landscape. Portrait hides the avg and top
			// headers and tells the adapter to show fewer columns.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
				TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
				
				avgSpeed.setVisibility(View.GONE);
				topSpeed.setVisibility(View.GONE);
				
				lapAdapter.setShowAll(false);
			}else{
				TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
				TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
				
				avgSpeed.setVisibility(View.VISIBLE);
				topSpeed.setVisibility(View.VISIBLE);
				
				lapAdapter.setShowAll(true);
			}
			
		}else{
			// Leaving GPS mode during a run stops the service but keeps the chronometer running,
			// so the buttons read stop and lap.
			if(isStart){
				try {
					stopService(gpsIntent);
					unbindService(mConnection);
				} catch (Exception e) {
					Log.w("unbindservice", "Erro ao fazer o unbind do servico", e);
				}
				
				btnStartStop.setText(R.string.stop);
				btnResetLap.setText(R.string.lap);
			}else{
				btnStartStop.setText(R.string.start);
				btnResetLap.setText(R.string.reset);
			}
			
			TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
			TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
			
			avgSpeed.setVisibility(View.GONE);
			topSpeed.setVisibility(View.GONE);
			layoutBasic.setVisibility(LinearLayout.VISIBLE);
			layoutGPS.setVisibility(LinearLayout.GONE);
			layoutBtnDrag.setVisibility(LinearLayout.GONE);
			
			mChronometer.showSpeed(false);
			lapAdapter.setShowAll(false);
		}
		lapAdapter.notifyDataSetChanged();		
	}

	private void changePainelColor(int painel_color){
		
		// A missing preference (0) gives green; unknown codes fall back to orange.
		switch (painel_color) {
			case 0: // green
				mChronometer.setBackgroundColorDisplay(getResources().getDrawable(R.drawable.border_green_style));
				mChronometer.setTextColorDisplay(ColorConstants.BLACK);
				break;
			case 3: // black
				mChronometer.setBackgroundColorDisplay(getResources().getDrawable(R.drawable.border_black_style));
				mChronometer.setTextColorDisplay(ColorConstants.WHITE);
				break;
			case 2: // orange
				mChronometer.setBackgroundColorDisplay(getResources().getDrawable(R.drawable.border_orange_style));
				mChronometer.setTextColorDisplay(ColorConstants.BLACK);
				break;
			case 1: // blue
				mChronometer.setBackgroundColorDisplay(getResources().getDrawable(R.drawable.border_blue_style));
				mChronometer.setTextColorDisplay(ColorConstants.BLACK);
				break;
			default:
				mChronometer.setBackgroundColorDisplay(getResources().getDrawable(R.drawable.border_orange_style));
				mChronometer.setTextColorDisplay(ColorConstants.BLACK);
				break;
		}
	}

	private void changePainelUnit(int selectedPosition){
		
		// Codes 0 and 1 pass through, and anything else falls back to 0, the code the export
		// treats as km/h. The adapter is refreshed so lap rows redraw with the new unit.
		switch (selectedPosition) {
			case 0:
				mChronometer.setTypeSpeed(0);
				break;
			case 1:
				mChronometer.setTypeSpeed(1);
				break;
			default:
				mChronometer.setTypeSpeed(0);
				break;
		}
		lapAdapter.notifyDataSetChanged();
	}
	
	private void changeOrientation(int newOrientation){
		// Preference codes: 0 is sensor, 1 portrait, 2 landscape, and any other value sensor. The
		// orientation field then holds the ActivityInfo constant.
		switch (newOrientation) {
		case 0:
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			setRequestedOrientation(orientation);
			break;
		case 1:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(orientation);
			break;
		case 2:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(orientation);
			break;
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			setRequestedOrientation(orientation);
			break;
		}
	}
	
	/**
	 * Starts a GPS run only when the GPS provider is enabled, the location permission is held and
	 * both finish-line points are saved. Otherwise it offers the location settings, waits for the
	 * permission grant, or opens FinishLineActivity.
	 */
	private void execButtonStartGPS(){
		
		LocationManager locman = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(!locman.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			AlertDialog.Builder b = new AlertDialog.Builder(TelvoVikMainActivity.this);
			b.setMessage(R.string.gps_not_found_message);
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// The return from the settings screen is handled under REQUEST_LOCATION in
					// onActivityResult.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION);
				}
			});
			b.setNegativeButton(R.string.no, null);
			b.create().show();
		}else{
			
			// requestPermissions is asynchronous, so without the grant this tap ends here and the
			// user must tap start again after granting.
			verifyLocationPermission();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					return;
				}
			}
			
			if(verifyPreferences()){
				findViewById(R.id.publisherAdView).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.mainLayout).setKeepScreenOn(true);
				getActionBar().hide();
				
				// The chronometer starts before the intent gets its base time, so the service
				// receives the base of the run just started.
				mChronometer.start();
				
				gpsIntent.putExtra(TelvoVikConstants.MESSAGE_BASE_TIME, mChronometer.getBase());
				startService(gpsIntent);
				bindService(gpsIntent, mConnection, Context.BIND_AUTO_CREATE);
				
				layoutBtnDrag.setVisibility(LinearLayout.VISIBLE);
				
				layoutGPS.setVisibility(LinearLayout.GONE);
				gpsSignalBar.setLoading(true);
				
				isStart = true;
				// isReset true marks that this run has data a later reset may erase.
				isReset = true;
			}else{
				Intent i = new Intent(TelvoVikMainActivity.this, FinishLineActivity.class);
				i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, orientation);
				startActivity(i);
			}

		}
	}
	
	// button do activity basic
	private void execButtonStartStop() {
		// The start branch needs no permission; only the stop branch saves data.
		if(isStart == false){
			findViewById(R.id.publisherAdView).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.mainLayout).setKeepScreenOn(true);
			mChronometer.start();
			
			btnStartStop.setText(R.string.stop);
			btnResetLap.setText(R.string.lap);
			getActionBar().hide();
			
			isReset = true;
		}else{
			verifyStoragePermission();
			// requestPermissions is asynchronous, so on a first tap without the grant the clock
			// keeps running, nothing is saved and the run stays started until a tap after the grant.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
				findViewById(R.id.publisherAdView).setVisibility(LinearLayout.GONE);
				findViewById(R.id.mainLayout).setKeepScreenOn(false);
				
				mChronometer.stop();
				
				saveClockRegistred(mChronometer.getClockInfo());
				updateAllLaps(mChronometer.getlLaps());
				
				btnStartStop.setText(R.string.start);
				btnResetLap.setText(R.string.reset);
				getActionBar().show();
			}else{
				return;
			}
		}
		// This is reached only after a start or a completed stop, so isStart flips exactly once
		// per effective tap.
		isStart ^= true;
	}
	
	private void execButtonResetGPS(){
		// In GPS mode reset only opens the confirmation, since laps come from the finish-line
		// crossings reported by the service.
		if(isReset)
			showConfirmationReset();
	}
	
	// button do activity basic
	private void execuButtonResetLap() {
		// The same button resets while the clock is stopped and records a lap while it runs.
		if(!isStart){
			if(isReset)
				showConfirmationReset();
		}else{
			mChronometer.lap();
			lapAdapter.notifyDataSetChanged();
		}
	}
	
	private void showConfirmationReset(){
		TelvoVikAlertDialog telvoVikAlertDialog = new TelvoVikAlertDialog(TelvoVikMainActivity.this);
		telvoVikAlertDialog.setMessage(getResources().getText(R.string.msg_confirm_erase));
		telvoVikAlertDialog.setTitle(R.string.alert_confirmation);
		// The negative button's listener is empty, so it only closes the dialog.
		telvoVikAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.n), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		telvoVikAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.y), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The lap table is emptied first; then the chronometer is reset and its new clock
				// values are saved, so a restart loads no old laps.
				LapTable.deleteAll(getBaseContext());
				
				mChronometer.reset();
				saveClockRegistred(mChronometer.getClockInfo());
				// With persistIndex at -1, the next save treats every lap in the list as new.
				persistIndex = -1;
				
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// -1 is also the default loadLaps reads for BEST_LAP, so the next load starts with
				// no stored best lap number.
				editor.putInt(PreferencesConstants.BEST_LAP, -1);
				editor.commit();
				
				lapAdapter.notifyDataSetChanged();
				// With isReset false, further reset taps are ignored until a new start.
				isReset = false;
			}
		});
		telvoVikAlertDialog.show();
	}
	
	@Override
	public void onDestroy() {
		
		// Only a running GPS session has the service started and bound; the clock and laps are not
		// saved on this path.
		if (isStart && gpsMode){
			try {
				stopService(gpsIntent);
				unbindService(mConnection);
			} catch (Exception e) {
				Log.w("unbindservice", "Erro ao fazer o unbind do servico", e);
			}
		
			isStart = false;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Applies the same column layout changeGPSMode chooses, but for the new orientation. In
		// landscape, GPS mode is read again from preferences.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			
			TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
			TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
			
			avgSpeed.setVisibility(View.GONE);
			topSpeed.setVisibility(View.GONE);
			
			lapAdapter.setShowAll(false);
			lapAdapter.notifyDataSetChanged();
			
		}else{

			SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
					Context.MODE_PRIVATE);
			
			gpsMode = prefs.getBoolean(PreferencesConstants.GPS_MODE_SELECTION, false);
			
			if(gpsMode){
				
				TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
				TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
				
				avgSpeed.setVisibility(View.VISIBLE);
				topSpeed.setVisibility(View.VISIBLE);
				
				lapAdapter.setShowAll(true);
				lapAdapter.notifyDataSetChanged();
			}else{
				TextView avgSpeed = ((TextView) findViewById(R.id.txt_avg_speed));
				TextView topSpeed = ((TextView) findViewById(R.id.txt_top_speed));
				
				avgSpeed.setVisibility(View.GONE);
				topSpeed.setVisibility(View.GONE);
				
				lapAdapter.setShowAll(false);
				lapAdapter.notifyDataSetChanged();
			}
		}

		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		int painelColor = prefs.getInt(PreferencesConstants.PAINEL_COLOR, 0);
		
		// After the configuration change, the panel colour is reapplied from preferences and the
		// ad is reloaded.
		changePainelColor(painelColor);
		
		createAd();
	}
	
	private void createAd(){
		// load adView
		adView = (PublisherAdView) this.findViewById(R.id.publisherAdView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}
	
	/**
	 * Appends the laps not yet stored to the lap table in one batch and records the best lap's
	 * number in preferences.
	 */
	private void updateAllLaps(List<Lap> laps) {
		
		// Nothing happens when the list is empty or its last index is not beyond persistIndex.
		if(laps != null && !laps.isEmpty() && ((laps.size() -1) > persistIndex)) {
			
			// startIndex is the highest unsaved index. With 5 laps and persistIndex 2, startIndex
			// = 5 - 1 - 3 = 1, so indexes 1 and then 0 are added to the batch.
			int startIndex = (laps.size() - 1 - (persistIndex + 1));
			List<Map<String, Object>> lotesLaps = new ArrayList<Map<String,Object>>();
			
			for(int i = startIndex; i >= 0; i--) {
				
				Map<String, Object> v = new HashMap<String, Object>();
				v.put(LapTable.Colunms.LAP_NUMBER.getColumnName(), laps.get(i).getNumber());
				v.put(LapTable.Colunms.TOTAL_TIME.getColumnName(), laps.get(i).getTotalTime());
				v.put(LapTable.Colunms.TIME.getColumnName(), laps.get(i).getTime());
				v.put(LapTable.Colunms.AVG.getColumnName(), laps.get(i).getAvgSpeed());
				v.put(LapTable.Colunms.TOP_SPEED.getColumnName(), laps.get(i).getTopSpeed());
				
				lotesLaps.add(v);
				// Each best-flagged lap in the batch writes its number to BEST_LAP. If several are
				// flagged, the one at the lowest index is written last and wins.
				if (laps.get(i).isBestLap()) {
					SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(PreferencesConstants.BEST_LAP, laps.get(i).getNumber());
					editor.commit();
				}
				
			}
			
			// The whole list is marked as stored before the batch insert is called.
			persistIndex = (laps.size() - 1);
			
			LapTable.insertLote(this, lotesLaps);
			
		}
		
		
	}

	/**
	 * Rebuilds Lap objects from every row of the lap table, in the order selectAll returns them.
	 * The lap whose number equals the stored BEST_LAP is flagged as best.
	 */
	private List<Lap> loadLaps(){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
		int bestLapNumber = prefs.getInt(PreferencesConstants.BEST_LAP, -1);
		
		List<Map<String, Object>> laps = LapTable.selectAll(this);
		List<Lap> ls = new ArrayList<Lap>();
		
		if (laps != null && !laps.isEmpty()) {
			
			ls = new ArrayList<Lap>();
			
			for (Map<String, Object> l : laps) {
				Lap lap = new Lap();
				// The casts assume the table hands back Integer, Long and Float values for these
				// columns.
				lap.setNumber((Integer) l.get(LapTable.Colunms.LAP_NUMBER.getColumnName()));
				lap.setTotalTime((Long) l.get(LapTable.Colunms.TOTAL_TIME.getColumnName()));
				lap.setTime((Long) l.get(LapTable.Colunms.TIME.getColumnName()));
				lap.setAvgSpeed((Float) l.get(LapTable.Colunms.AVG.getColumnName()));
				lap.setTopSpeed((Float) l.get(LapTable.Colunms.TOP_SPEED.getColumnName()));
				
				if (bestLapNumber == lap.getNumber()) {
					lap.setBestLap(true);
				}
				
				ls.add(lap);
			}
		}
		// All loaded laps count as stored; an empty table gives -1.
		persistIndex = ls.size() - 1;
		return ls;
	}
	
	/**
	 * Reads the saved clock values with 0 as the default, and sets isReset true if any of them is
	 * non-zero. Speed always starts at 0.
	 */
	private Clock loadClockPersisted(){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		Long totalTime = prefs.getLong(PreferencesConstants.TOTAL_TIME, 0);
		Long currTime = prefs.getLong(PreferencesConstants.CURRENT_TIME, 0);
		Long diffTime = prefs.getLong(PreferencesConstants.DIFF_TIME, 0);
		Float topSpeed = prefs.getFloat(PreferencesConstants.TOP_SPEED, 0f);
		
		Clock clock = new Clock();
		// This reads the chronometer's lap list as it is before setData runs in onCreate.
		clock.setNumberLap(mChronometer.getlLaps().size());
		clock.setTotalTime(totalTime);
		clock.setTime(currTime);
		clock.setDiffTime(diffTime);
		clock.setSpeed(0f);
		clock.setTopSpeed(topSpeed);
		
		if(totalTime  == 0 &&
				currTime == 0 &&
				diffTime == 0 &&
				topSpeed == 0f){
			isReset = false;
		}else{
			isReset = true;
		}
		
		return clock;
	}

	private void saveClockRegistred(Clock clock) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the four values read back by loadClockPersisted are stored; commit writes them
		// synchronously before returning.
		editor.putLong(PreferencesConstants.TOTAL_TIME, clock.getTotalTime());
		editor.putLong(PreferencesConstants.CURRENT_TIME, clock.getTime());
		editor.putLong(PreferencesConstants.DIFF_TIME, clock.getDiffTime());
		editor.putFloat(PreferencesConstants.TOP_SPEED, clock.getTopSpeed());
		editor.commit();
	}
	
	/**
	 * This only makes the request. The answer arrives later in onRequestPermissionsResult, and
	 * callers check the permission again themselves.
	 */
	public void verifyLocationPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == PERMISSIONS_REQUEST_LOCATION){
			// An empty result array, as when the request is interrupted, counts as a denial and
			// shows the message.
			if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
				Toast.makeText(TelvoVikMainActivity.this, R.string.location_permission, Toast.LENGTH_SHORT).show();
			}
		}else if(requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE){
			if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
				Toast.makeText(TelvoVikMainActivity.this, R.string.write_permission, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void verifyStoragePermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
			}
		}
	}
	
	// verifica se a linha de chegada foi configurada
	private boolean verifyPreferences() {
		// All four coordinates of the two finish-line points must be non-empty strings; the values
		// are not parsed or range-checked here.
		boolean ok = true;
		
		SharedPreferences prefs = this.getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF,
				Context.MODE_PRIVATE);
		
		String fLatitude = prefs.getString(PreferencesConstants.FIRST_POINT_LATITUDE, "");
		String fLongitude = prefs.getString(PreferencesConstants.FIRST_POINT_LONGITUDE, "");
		String sLatitude = prefs.getString(PreferencesConstants.SECOND_POINT_LATITUDE, "");
		String sLongitude = prefs.getString(PreferencesConstants.SECOND_POINT_LONGITUDE, "");
		
		if(fLatitude == null || fLatitude.equals("")){
			ok = false;
		}
		if(fLongitude == null || fLongitude.equals("")){
			ok = false;
		}
		if(sLatitude == null || sLatitude.equals("")){
			ok = false;
		}
		if(sLongitude == null || sLongitude.equals("")){
			ok = false;
		}
		
		return ok;
	}
	
    /**
     * Connection used for every bind. It installs the listener through which the GPS service
     * drives the screen.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// registra o listener de eventos do servico de GPS
			TelvoVikGPSService s = ((TelvoVikGPSService.GeoCronoGPSBinder) service).getService();
			
			s.setIntersectionListener(new TelvoVikGPSService.OnIntersectionListener() {
				
				@Override
				public void intersectLine(long time, float speed) {
					// A finish-line crossing adds a lap with the time and speed given by the
					// service, then refreshes the list.
					mChronometer.lap(time, speed);
					lapAdapter.notifyDataSetChanged();
				}
	
				@Override
				public void updateSpeed(float speed) {
					mChronometer.setSpeed(speed);
				}
				
				@Override
				public void updateLoadingSignal(boolean b) {
					gpsSignalBar.setLoading(b);
				}
				
				@Override
				public void updateAccuracy(float accuracy) {
					gpsSignalBar.setLoading(false);
					
					// Larger accuracy values give fewer bars. For example, 15.0 is not above 16
					// but is above 13, so it gives level 2; 6.0 or less gives level 5.
					if (accuracy > 20.0f) {// Muito Baixa
						gpsSignalBar.setLevel(0);
					} else if (accuracy > 16.0f) { // Baixa 
						gpsSignalBar.setLevel(1);
					} else if (accuracy > 13.0f) {
						gpsSignalBar.setLevel(2);
					} else if (accuracy > 9.0f) {
						gpsSignalBar.setLevel(3);
					} else if ( accuracy > 6.0f ) {
						gpsSignalBar.setLevel(4);
					} else { // MUITO BOA
						gpsSignalBar.setLevel(5);
					}
				}

				@Override
				public boolean isLoading() {
					return gpsSignalBar.isLoading();
				}

				@Override
				public void stop() {
					// When the service ends the run itself, it goes through the drag control, just
					// as the volume keys do.
					btnDragDrop.callOnDrag();
				}
			});
			
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
}
