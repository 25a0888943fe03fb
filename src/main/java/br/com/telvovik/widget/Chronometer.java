/*
 * Stopwatch view for timed laps that also shows current and top speed on a ten-step indicator bar,
 * inflating one layout with parallel portrait and landscape copies of every display and writing to
 * both. A Handler re-posts itself every 10 ms while the view is both visible and started,
 * recomputing lap and total time from two base timestamps and notifying an optional tick listener.
 * lap() closes the current lap into a Lap record, keeps the list newest first, tracks which entry
 * is the best lap and freezes the finished lap's times on screen for three seconds. stop() and
 * start() carry elapsed time across pauses through saved offsets, and setData() and getClockInfo()
 * restore and snapshot that state through a Clock. Speed comes in through setSpeed(), which raises
 * the top speed for the lap and for the whole training and repaints the indicator panel scaled to
 * the training top speed.
 */
package br.com.telvovik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.telvovik.R;
import br.com.telvovik.constant.ColorConstants;
import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.model.Clock;
import br.com.telvovik.model.Lap;
import br.com.telvovik.util.CronoTimeFormatter;
import br.com.telvovik.util.GeoFunctionsUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class Chronometer extends LinearLayout {
	private static final String TAG = "Chronometer";

	// Message code for the self-repeating tick; updateRunning() removes pending ticks by this
	// code.
	private static final int TICK_WHAT = 2;

	// Wall-clock millis at which the current lap counts from zero; lap() moves it to the lap's end
	// time and start() shifts it back by mTimeStop when resuming.
	private long mBase;
	// Wall-clock millis from which the total time counts; only init(), start() and setBase() set
	// it, so laps never move it.
	private long mBaseStart;
	private static final String THREE_ZEROS_FORMATTER = "000";
	private DecimalFormat decimalFormat;
	private boolean mVisible;
	private boolean mStarted;
	// Mirrors mVisible && mStarted as last applied by updateRunning(), so ticks are posted or
	// removed only when that combined state changes.
	private boolean mRunning;
	private OnChronometerTickListener mOnChronometerTickListener;

	// Current lap and total time in millis, recomputed from the bases on every tick and reported
	// by getClockInfo().
	private long timeElapsed;
	// Last finished lap minus the best lap before it; a negative value means a new best and is
	// shown with the minus sign.
	private long timeElapsedDiffBest;
	private long timeElapsedTotal;

	// Lap and total elapsed millis captured by stop() or restored by setData(), subtracted from
	// the bases on the next start().
	private long mTimeStop;
	private long mTimeStopStart;
	
	// Laps ordered newest first (highest number at index 0), capped at 999 entries by lap().
	private List<Lap> lLaps;
	private LinearLayout displaySpeedPort;	
	private LinearLayout displaySpeedLand;
	private LinearLayout displayInfoLand;
	private LinearLayout displayInfoPort;
	private LinearLayout layoutLand;
	private LinearLayout layoutPort;
	
	private TextView txtCurrentTimeLap;
	private TextView txtCurrentTimeLap2;
	private TextView txtCurrentTotalTimeLap;
	private TextView txtCurrentTotalTimeLap2;
	private TextView txtCurrentLap;
	private TextView txtCurrentLap2;
	private TextView txtDiffBestTime;
	private TextView txtDiffBestTime2;
		
	private float textLapTimeSize;
	private float textLapSize;
	private float textDiffTotalSize;
	private String textColorDisplay = ColorConstants.BLACK;
	private Drawable backgroundColorDisplay;
	private float textSpeedSize;
	
	// Count of finished laps; the lap shown as running is numberLaps + 1.
	private int numberLaps = 0;
	// True until the first start() after construction or reset(), meaning start() takes fresh
	// bases instead of resuming from mTimeStop and mTimeStopStart.
	private boolean updateTimeBase = true;
	// Top speed since the last lap; lap() stores it in the Lap and then seeds it with the current
	// speed.
	private float speedMax;
	private float speed;
	// 1 selects the mph formatting and labels, any other value km/h.
	private int typeSpeed = 0;
	private TextView txtSpeed;
	private TextView txtSpeed2;
	private TextView txtSpeedMax;
	private TextView txtSpeedMax2;
	private TextView txtSpeedType;
	private TextView txtSpeedType2;
	private TextView txtSpeedMaxType;
	private TextView txtSpeedMaxType2;
	
	// Position of the best lap in lLaps, kept in step with the newest-first ordering.
	private int indexBestLap;
	
	// True from a lap() until the new lap is over 3 s old; while set, the finished lap's times and
	// number stay on screen and the top-speed text is not rewritten.
	private boolean lastActionLap = false;
	// Set when a new top speed is seen and cleared only once the top-speed text is written, so
	// that write is deferred past a lap hold.
	private boolean isMax = false;
	private ImageView speed1;
	private ImageView speed2;
	private ImageView speed3;
	private ImageView speed4;
	private ImageView speed5;
	private ImageView speed6;
	private ImageView speed7;
	private ImageView speed8;
	private ImageView speed9;
	private ImageView speed10;
	
	private ImageView speedLand1;
	private ImageView speedLand2;
	private ImageView speedLand3;
	private ImageView speedLand4;
	private ImageView speedLand5;
	private ImageView speedLand6;
	private ImageView speedLand7;
	private ImageView speedLand8;
	private ImageView speedLand9;
	private ImageView speedLand10;
	
	// Last lit state of each of the ten indicators, so updateSpeedPainel() redraws only those that
	// change.
	private boolean[] speedPanel = new boolean[] {false, false, false, false, false, false, false, false, false, false};
	// Highest speed seen since reset(), across all laps; it is the full scale of the indicator
	// panel.
	private float trainingMaxSpeed;
	
	private static final String DOWN = "-";
	private static final String UP = "+";

	// Bound to the thread that creates the view; each tick re-posts itself 10 ms later while
	// mRunning is true, and updateRunning() removes any pending tick when running stops.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			if (mRunning) {
				updateText(System.currentTimeMillis());
				dispatchChronometerTick();
				sendMessageDelayed(Message.obtain(this, TICK_WHAT), 10);
			}
		}
	};

	public Chronometer(Context context) {
		this(context, null, 0);
	}

	public Chronometer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// Attributes are read before init() because init() applies the sizes, colour and background to
	// the inflated views.
	public Chronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		loadAttributes(context, attrs);
		init();
	}
	
	// Attributes missing from the XML leave their field at 0, null or black, because the loop only
	// visits attributes that are present. Text sizes are kept in scaled pixels, as the setters take
	// them.
	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CronoPainel);
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
		    int attr = a.getIndex(i);
		    switch (attr) {
		    case R.styleable.CronoPainel_textLapTimeSize:
		    	textLapTimeSize = a.getDimension(attr, 10) / scaledDensity;
		    	break;
		    case R.styleable.CronoPainel_textLapSize:
		    	textLapSize = a.getDimension(attr, 8) / scaledDensity;
		    	break;
		    case R.styleable.CronoPainel_textColorDisplay:
		    	textColorDisplay = a.getString(attr);
		    	break;
		    case R.styleable.CronoPainel_textDiffTotalSize:
		    	textDiffTotalSize = a.getDimension(attr, 4) / scaledDensity;
		    	break;
		    case R.styleable.CronoPainel_backgroundColorDisplay:
		    	backgroundColorDisplay = a.getDrawable(attr);
		    	break;
		    case R.styleable.CronoPainel_textSpeedSize:
		    	textSpeedSize = a.getDimension(attr, 4) / scaledDensity;
		    	break;
		    }		    
		}
		// The TypedArray is recycled once read, as the framework requires.
		a.recycle();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		// Pads lap numbers to three digits, so lap 7 shows as 007.
		decimalFormat = new DecimalFormat(THREE_ZEROS_FORMATTER);
		
		// Inflating into this view adds the layout as children, so the findViewById calls below
		// search it.
		inflate(getContext(), R.layout.view_cronometro, this);
		
		displaySpeedPort = (LinearLayout)findViewById(R.id.displaySpeedPort);
		displaySpeedLand = (LinearLayout)findViewById(R.id.displaySpeedLand);
		
		layoutLand = (LinearLayout)findViewById(R.id.layoutLand);
		layoutPort = (LinearLayout)findViewById(R.id.layoutPort);
		displayInfoPort = (LinearLayout)findViewById(R.id.displayInfoPort);
		displayInfoLand = (LinearLayout)findViewById(R.id.displayInfoLand);
		// A background left null by the attributes clears the display background.
		displayInfoPort.setBackground(backgroundColorDisplay);
		displayInfoLand.setBackground(backgroundColorDisplay);
		
		
		txtCurrentTimeLap = (TextView)findViewById(R.id.currentTimeLap);
		txtCurrentTimeLap.setTextSize(textLapTimeSize);
		// textColorDisplay is black unless the layout sets that attribute to a colour string.
		txtCurrentTimeLap.setTextColor(Color.parseColor(textColorDisplay));
		
		txtCurrentTotalTimeLap = (TextView)findViewById(R.id.currentTotalTimeLap);
		txtCurrentTotalTimeLap.setTextColor(Color.parseColor(textColorDisplay));
		txtCurrentTotalTimeLap.setTextSize(textDiffTotalSize);
		
		txtCurrentLap = (TextView)findViewById(R.id.currentLap);
		txtCurrentLap.setTextColor(Color.parseColor(textColorDisplay));
		txtCurrentLap.setTextSize(textLapSize);
		
		txtDiffBestTime = (TextView)findViewById(R.id.diffBestTime);
		txtDiffBestTime.setTextColor(Color.parseColor(textColorDisplay));
		txtDiffBestTime.setTextSize(textDiffTotalSize);
		
		txtSpeed = (TextView)findViewById(R.id.speedNow);
		txtSpeed.setTextSize(textSpeedSize);
		
		txtSpeedMax = (TextView)findViewById(R.id.speedMax);
		txtSpeedMax.setTextSize(textSpeedSize);
		
		txtSpeedType = (TextView)findViewById(R.id.speedType);
		txtSpeedType.setTextSize(textSpeedSize);
		
		txtSpeedMaxType = (TextView)findViewById(R.id.speedMaxType);
		txtSpeedMaxType.setTextSize(textSpeedSize);
	
		
		txtCurrentTimeLap2 = (TextView)findViewById(R.id.currentTimeLap2);
		txtCurrentTimeLap2.setTextSize(textLapTimeSize);
		txtCurrentTimeLap2.setTextColor(Color.parseColor(textColorDisplay));
		
		txtCurrentTotalTimeLap2 = (TextView)findViewById(R.id.currentTotalTimeLap2);
		txtCurrentTotalTimeLap2.setTextColor(Color.parseColor(textColorDisplay));
		txtCurrentTotalTimeLap2.setTextSize(textLapSize);
		
		txtCurrentLap2 = (TextView)findViewById(R.id.currentLap2);
		txtCurrentLap2.setTextColor(Color.parseColor(textColorDisplay));
		txtCurrentLap2.setTextSize(textLapSize);
		
		txtDiffBestTime2 = (TextView)findViewById(R.id.diffBestTime2);
		txtDiffBestTime2.setTextColor(Color.parseColor(textColorDisplay));
		txtDiffBestTime2.setTextSize(textDiffTotalSize);
		
		txtSpeed2 = (TextView)findViewById(R.id.speedNow2);
		txtSpeed2.setTextSize(textSpeedSize);
		
		txtSpeedMax2 = (TextView)findViewById(R.id.speedMax2);
		txtSpeedMax2.setTextSize(textSpeedSize);
		
		txtSpeedType2 = (TextView)findViewById(R.id.speedType2);
		txtSpeedType2.setTextSize(textSpeedSize);
		
		txtSpeedMaxType2 = (TextView)findViewById(R.id.speedMaxType2);
		txtSpeedMaxType2.setTextSize(textSpeedSize);
	
		speed1 = (ImageView)findViewById(R.id.speed1);
		speed2 = (ImageView)findViewById(R.id.speed2);
		speed3 = (ImageView)findViewById(R.id.speed3);
		speed4 = (ImageView)findViewById(R.id.speed4);
		speed5 = (ImageView)findViewById(R.id.speed5);
		speed6 = (ImageView)findViewById(R.id.speed6);
		speed7 = (ImageView)findViewById(R.id.speed7);
		speed8 = (ImageView)findViewById(R.id.speed8);
		speed9 = (ImageView)findViewById(R.id.speed9);
		speed10 = (ImageView)findViewById(R.id.speed10);
		speedLand1 = (ImageView)findViewById(R.id.speedLand1);
		speedLand2 = (ImageView)findViewById(R.id.speedLand2);
		speedLand3 = (ImageView)findViewById(R.id.speedLand3);
		speedLand4 = (ImageView)findViewById(R.id.speedLand4);
		speedLand5 = (ImageView)findViewById(R.id.speedLand5);
		speedLand6 = (ImageView)findViewById(R.id.speedLand6);
		speedLand7 = (ImageView)findViewById(R.id.speedLand7);
		speedLand8 = (ImageView)findViewById(R.id.speedLand8);
		speedLand9 = (ImageView)findViewById(R.id.speedLand9);
		speedLand10 = (ImageView)findViewById(R.id.speedLand10);
		
		// Orientation choice from the app's preferences, 0 when never saved.
		int orientation = getContext().getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE).getInt(PreferencesConstants.ORIENTATION_SELECTION, 0);
		
		// 0 follows the device, 1 forces portrait, anything else forces landscape
		switch (orientation) {
		case 0:
			changeOrientation(getContext().getResources().getConfiguration().orientation);
			break;
		case 1:
			changeOrientation(Configuration.ORIENTATION_PORTRAIT);
			break;
		case 2:
			changeOrientation(Configuration.ORIENTATION_LANDSCAPE);
			break;
		// Values other than 1 and 2 follow the device's current orientation, as 0 does.
		default:
			 changeOrientation(getContext().getResources().getConfiguration().orientation);
			break;
		}
		
		
		// lLaps is always null here since init() runs from the constructor, so both bases start at
		// construction time and updateText(mBase) shows zero for both times.
		if(lLaps == null){
			lLaps = new ArrayList<Lap>();
			mBase = System.currentTimeMillis();
			mBaseStart = mBase;
		}
		
		updateLapText();
		updateText(mBase);
	}
	
	// ORIENTATION_PORTRAIT shows the portrait tree; every other value, including undefined, shows
	// the landscape tree.
	private void changeOrientation(int orientation) {
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			layoutPort.setVisibility(View.VISIBLE);
			layoutLand.setVisibility(View.GONE);
		} else {
			layoutPort.setVisibility(View.GONE);
			layoutLand.setVisibility(View.VISIBLE);
		}
	}

	// Refreshes the lap number and best-lap difference on both layouts. The number is left alone
	// during a lap hold, so the finished lap's number stays until the hold ends and it becomes
	// numberLaps + 1. The difference is shown as a sign and its absolute value: -2000 ms becomes
	// "-" plus the formatted 2000, and zero shows "+".
	private void updateLapText() {
		if(!lastActionLap){
			txtCurrentLap.setText(decimalFormat.format(numberLaps + 1));
			txtCurrentLap2.setText(decimalFormat.format(numberLaps + 1));
		}
		if(timeElapsedDiffBest >= 0){
			StringBuilder timeBest = new StringBuilder(UP);
			timeBest.append(" ");
			timeBest.append(CronoTimeFormatter.chronoFormatterMillis(timeElapsedDiffBest));
			txtDiffBestTime.setText(timeBest.toString());
			txtDiffBestTime2.setText(timeBest.toString());
		}else{
			StringBuilder timeBest = new StringBuilder(DOWN);
			timeBest.append(" ");
			timeBest.append(CronoTimeFormatter.chronoFormatterMillis(timeElapsedDiffBest * -1));
			txtDiffBestTime.setText(timeBest.toString());
			txtDiffBestTime2.setText(timeBest.toString());
		}
	}

	// Makes the given time the start of both the lap and the total count and marks the clock as
	// not fresh, so a later start() subtracts the saved stop offsets.
	public void setBase(long base) {
		mBase = base;
		mBaseStart = mBase;
		updateTimeBase = false;
		dispatchChronometerTick();
		updateText(System.currentTimeMillis());
	}
	
	public long getBase() {
		return mBase;
	}

	public void setOnChronometerTickListener(OnChronometerTickListener listener) {
		mOnChronometerTickListener = listener;
	}
	
	public OnChronometerTickListener getOnChronometerTickListener() {
		return mOnChronometerTickListener;
	}

	// Example of a resume: stopped with 5000 ms in the lap, start() at time T sets mBase to T -
	// 5000, so the next tick shows 5000 ms and counts on.
	public void start() {
		mBase = System.currentTimeMillis();
		mBaseStart = mBase;
		
		// resume: shift the bases back by the time already counted before stop()
		if(!updateTimeBase){
			mBase -= mTimeStop;
			mBaseStart -= mTimeStopStart;		
		}
		updateTimeBase = false;
		
		mStarted = true;
		lastActionLap = false;
		updateRunning();
	}
	
	// Saves how far the lap and total have run, zeroes the current speed and stops ticking; the
	// bases are left as they are until start().
	public void stop() {
		long now = System.currentTimeMillis();
		mTimeStop = now - mBase;
		mTimeStopStart = now - mBaseStart;
		
		mStarted = false;
    	setSpeed(0.0f);
		lastActionLap = false;
		updateRunning();
	}
	
	// Lap with no offset and zero average speed.
	public void lap(){
		lap(0, 0);
	}
	
	// ignoreOffset moves the lap's end back by that many millis, so both the lap time and the next
	// lap's start use the earlier moment. Calls once lLaps holds 999 entries do nothing.
	public void lap(long ignoreOffset, float avgSpeed){
		if (lLaps.size() < 999){
			long timeLap = 0;
			// A lap while the previous one is still held ends the hold first, so the lap number is
			// brought up to date before the count advances.
			if(lastActionLap){
				lastActionLap = false;
				updateLapText();
			}
			long time = System.currentTimeMillis() - ignoreOffset;
			timeLap = (time - mBase);
			long totalTime = (time - mBaseStart);
			numberLaps = numberLaps + 1;
			// The next lap counts from this lap's end, not from the call time.
			mBase = time;
			boolean bestLap = false;
			// Example: best lap 60000 ms and this lap 58000 ms gives -2000 and makes this lap the
			// new best at index 0; a 61000 ms lap gives +1000 and the old best slips one place
			// down; a tie keeps the old best.
			if(lLaps != null && lLaps.size() > 0){
				timeElapsedDiffBest = computeDiffBestTime(timeLap, lLaps.get(indexBestLap).getTime());
				if(lLaps.get(indexBestLap).getTime() <= timeLap){
					// the list is kept newest first, so the best lap moves down one position
					indexBestLap++;
				}else{
					lLaps.get(indexBestLap).setBestLap(false);
					bestLap = true;
					indexBestLap = 0;
				}
			}else{
				indexBestLap = 0;
				bestLap = true;
			}
			Lap lap = new Lap();
			lap.setNumber(numberLaps);
			lap.setTime(timeLap);
			lap.setTotalTime(totalTime);
			lap.setBestLap(bestLap);
			lap.setTopSpeed(speedMax);
			lap.setAvgSpeed(avgSpeed);
			lLaps.add(lap);
			lastActionLap = true;
			
			// The training maximum takes this lap's top speed, and the next lap's top speed starts
			// from the current speed.
			if(trainingMaxSpeed < speedMax){
				trainingMaxSpeed = speedMax;
			}
			speedMax = speed;
			
			// Sorting follows the add so index 0 is the new lap, matching indexBestLap;
			// updateText(timeLap, totalTime) then freezes the finished times for the hold.
			orderDesc();
			updateText(timeLap, totalTime);
			updateLapText();
			
			// getTimeElapsed() reports 0 until the next tick recomputes it from the new mBase.
			timeElapsed = 0;
		}
	}
	
	// Orders laps by descending number: the comparator returns 1 whenever reg1's number is not
	// greater, which puts higher numbers first.
	private void orderDesc() {
		Collections.sort(lLaps, new Comparator<Lap>(){
			@Override
			public int compare(Lap reg1, Lap reg2) {
				if (reg1.getNumber() <= reg2.getNumber()) {
					return 1;
				}
				return -1;
			}
		});
	}

	// Clears laps, times, top speeds and the indicator panel; updateTimeBase returns to true so
	// the next start() takes fresh bases. mStarted and the bases are not touched.
	public void reset() {
		timeElapsed = 0;
		timeElapsedTotal = 0;
		timeElapsedDiffBest = 0;
		
		lLaps.clear();
		numberLaps = 0;
		updateTimeBase = true;
		speedMax = 0.0f;
		
		trainingMaxSpeed = 0.0f;
		// Each indicator is switched off directly here, since updateSpeedPainel() draws nothing
		// while trainingMaxSpeed is 0.
		synchronized (speedPanel) {
			for (int i = 0; i < 10; i++) {
				speedPanel[i] = false;
				updateSpeedIndicator(i, false);
			}
		}
		
    	setSpeed(0.0f);
    	
		mTimeStop = 0;
		mTimeStopStart = 0;
		
		lastActionLap = false;
		updateLapText();
		updateText();
	}

	// Starts or stops ticking without touching the bases or the saved offsets.
	public void setStarted(boolean started) {
		mStarted = started;
		updateRunning();
	}

	// Detaching stops the tick loop so no tick stays pending for a detached view.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mVisible = false;
		updateRunning();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		updateRunning();
	}
	
	// Recomputes both elapsed times from the bases, then redraws.
	private synchronized void updateText(long now) {
		timeElapsed = now - mBase;
		timeElapsedTotal = now - mBaseStart;
		updateText();
	}
	
	// Writes the running times unless a lap hold is on; during a hold it only checks whether 3 s
	// have passed in the new lap to end it. The speed texts and panel are refreshed on every call
	// through setSpeed().
	private synchronized void updateText() {
		if(!lastActionLap){
			txtCurrentTimeLap.setText(CronoTimeFormatter.chronoFormatterMillis(timeElapsed));
			txtCurrentTotalTimeLap.setText(CronoTimeFormatter.chronoFormatterMillis(timeElapsedTotal));
			txtCurrentTimeLap2.setText(CronoTimeFormatter.chronoFormatterMillis(timeElapsed));
			txtCurrentTotalTimeLap2.setText(CronoTimeFormatter.chronoFormatterMillis(timeElapsedTotal));
		}else{
			// the finished lap stays on screen for 3 seconds
			if(timeElapsed > 3000){
				lastActionLap = false;
				updateLapText();
			}
		}
		
		setSpeed(speed);
	}
	
	// Shows the given lap and total times regardless of the hold; lap() uses it to freeze the
	// finished lap.
	private synchronized void updateText(long now, long total) {
		txtCurrentTimeLap.setText(CronoTimeFormatter.chronoFormatterMillis(now));
		txtCurrentTotalTimeLap.setText(CronoTimeFormatter.chronoFormatterMillis(total));
		txtCurrentTimeLap2.setText(CronoTimeFormatter.chronoFormatterMillis(now));
		txtCurrentTotalTimeLap2.setText(CronoTimeFormatter.chronoFormatterMillis(total));
	}

	// Only a change of the combined state acts: becoming running redraws, notifies the listener
	// and posts the first tick; stopping removes pending ticks. Repeated calls with the same state
	// do not post a second loop.
	private void updateRunning() {
		boolean running = mVisible && mStarted;
		if (running != mRunning) {
			if (running) {
				updateText(System.currentTimeMillis());
				dispatchChronometerTick();
				mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 10);
			} else {
				mHandler.removeMessages(TICK_WHAT);
			}
			mRunning = running;
		}
	}

	// Called on every tick, when running starts and from setBase(); a null listener is skipped.
	void dispatchChronometerTick() {
		if (mOnChronometerTickListener != null) {
			mOnChronometerTickListener.onChronometerTick(this);
		}
	}
	
	public long getTimeElapsed() {
		return timeElapsed;
	}

	public long getTimeElapsedTotal() {
		return timeElapsedTotal;
	}
	
	// Returns the live list, newest first; callers see later laps as they are added.
	public List<Lap> getlLaps() {
		return lLaps;
	}

	// Restores a saved session: the given list itself becomes the lap list, is sorted newest
	// first, and the last entry flagged as best sets indexBestLap. The clock's times become the
	// stop offsets, so the next start() resumes from them, and are shown at once; its top speed is
	// restored and raises the training maximum if higher. clock and laps must not be null.
	public void setData(Clock clock, List<Lap> laps) {
		this.lLaps = laps;
		numberLaps = this.lLaps.size();
		if(numberLaps > 0){
			orderDesc();
			for (int i = 0; i < laps.size(); i++) {
				if(laps.get(i).isBestLap()){
					indexBestLap = i;
				}
			}			
		}
		mTimeStopStart = clock.getTotalTime();
		mTimeStop = clock.getTime();
		
		updateTimeBase = false;
		timeElapsedTotal = clock.getTotalTime();
		timeElapsed = clock.getTime();
		timeElapsedDiffBest = clock.getDiffTime();
		speedMax = clock.getTopSpeed();
		
		if(trainingMaxSpeed < speedMax){
			trainingMaxSpeed = speedMax;
			synchronized (speedPanel) {
				for (int i = 0; i < 10; i++) {
					speedPanel[i] = false;
				}
			}
		}
		
		updateLapText();
		updateText();
	}
	
	// Snapshot of the current state for saving, in the form setData() takes back; the times are
	// those of the last tick, not of this call.
	public synchronized Clock getClockInfo(){
		Clock clock = new Clock();
		clock.setNumberLap(numberLaps);
		clock.setTotalTime(timeElapsedTotal);
		clock.setTime(timeElapsed);
		clock.setDiffTime(timeElapsedDiffBest);
		clock.setSpeed(speed);
		clock.setTopSpeed(speedMax);
		return clock;
	}
	
	// Switches layouts when the configuration changes, whatever the saved orientation preference.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientation(newConfig.orientation);
	}
	
	public float getTextLapTimeSize() {
		return textLapTimeSize;
	}

	// setTextSize takes the value as scaled pixels, the same unit loadAttributes() stores.
	public void setTextLapTimeSize(int textLapTimeSize) {
		this.textLapTimeSize = textLapTimeSize;
		this.txtCurrentTimeLap.setTextSize(textLapTimeSize);
		this.txtCurrentTimeLap2.setTextSize(textLapTimeSize);
	}

	public float getTextLapSize() {
		return textLapSize;
	}

	// Also sizes the second total-time view, matching init() where that view uses the lap-number
	// size.
	public void setTextLapSize(int textLapSize) {
		this.textLapSize = textLapSize;
		this.txtCurrentLap.setTextSize(textLapSize);
		this.txtCurrentLap2.setTextSize(textLapSize);
		this.txtCurrentTotalTimeLap2.setTextSize(textLapSize);
	}

	public float getTextDiffTotalSize() {
		return textDiffTotalSize;
	}

	public void setTextDiffTotalSize(int textDiffTotalSize) {
		this.textDiffTotalSize = textDiffTotalSize;
		this.txtCurrentTotalTimeLap.setTextSize(textDiffTotalSize);
		this.txtDiffBestTime.setTextSize(textDiffTotalSize);
		this.txtDiffBestTime2.setTextSize(textDiffTotalSize);
	}

	public String getTextColorDisplay() {
		return textColorDisplay;
	}

	// Color.parseColor throws IllegalArgumentException for a string it cannot parse; by then the
	// field is already assigned.
	public void setTextColorDisplay(String textColorDisplay) {
		this.textColorDisplay = textColorDisplay;
		
		this.txtCurrentTimeLap.setTextColor(Color.parseColor(textColorDisplay));
		this.txtCurrentTotalTimeLap.setTextColor(Color.parseColor(textColorDisplay));
		this.txtCurrentLap.setTextColor(Color.parseColor(textColorDisplay));
		this.txtDiffBestTime.setTextColor(Color.parseColor(textColorDisplay));
		
		this.txtCurrentTimeLap2.setTextColor(Color.parseColor(textColorDisplay));
		this.txtCurrentTotalTimeLap2.setTextColor(Color.parseColor(textColorDisplay));
		this.txtCurrentLap2.setTextColor(Color.parseColor(textColorDisplay));
		this.txtDiffBestTime2.setTextColor(Color.parseColor(textColorDisplay));
	}

	public float getTextSpeedSize() {
		return textSpeedSize;
	}

	public void setTextSpeedSize(float textSpeedSize) {
		this.textSpeedSize = textSpeedSize;
		
		txtSpeed.setTextSize(textSpeedSize);
		txtSpeed2.setTextSize(textSpeedSize);
		txtSpeedMax.setTextSize(textSpeedSize);
		txtSpeedMax2.setTextSize(textSpeedSize);
		txtSpeedType.setTextSize(textSpeedSize);
		txtSpeedType2.setTextSize(textSpeedSize);
		txtSpeedMaxType.setTextSize(textSpeedSize);
		txtSpeedMaxType2.setTextSize(textSpeedSize);
	}
	
	public Drawable getBackgroundColorDisplay() {
		return backgroundColorDisplay;
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundColorDisplay(Drawable backgroundColorDisplay) {
		this.backgroundColorDisplay = backgroundColorDisplay;
		displayInfoPort.setBackground(backgroundColorDisplay);
		displayInfoLand.setBackground(backgroundColorDisplay);
	}

	// Records the current speed, raises the lap top speed on a tie or more, and raises the
	// training maximum when exceeded, clearing the cached flags so the next panel pass redraws
	// every indicator that should be lit on the new scale. The top-speed text is written only
	// outside a lap hold; otherwise isMax keeps that write pending. Runs on every tick through
	// updateText().
	public synchronized void setSpeed(float s) {
		speed = s;
		if(speed >= speedMax){
			speedMax = speed;
			if(trainingMaxSpeed < speedMax){
				trainingMaxSpeed = speedMax;
				synchronized (speedPanel) {
					for (int i = 0; i < 10; i++) {
						speedPanel[i] = false;
					}
				}
			}
			isMax = true;
		}
		switch (typeSpeed) {
		case 1:
			txtSpeed.setText(GeoFunctionsUtil.getSpeedTextMph(s));
			txtSpeed2.setText(GeoFunctionsUtil.getSpeedTextMph(s));
			if(isMax && !lastActionLap){
				txtSpeedMax.setText(GeoFunctionsUtil.getSpeedTextMph(speedMax));
				txtSpeedMax2.setText(GeoFunctionsUtil.getSpeedTextMph(speedMax));
				isMax = false;
			}
			break;
		default:
			txtSpeed.setText(GeoFunctionsUtil.getSpeedTextKmh(s));
			txtSpeed2.setText(GeoFunctionsUtil.getSpeedTextKmh(s));
			if(isMax && !lastActionLap){
				txtSpeedMax.setText(GeoFunctionsUtil.getSpeedTextKmh(speedMax));
				txtSpeedMax2.setText(GeoFunctionsUtil.getSpeedTextKmh(speedMax));
				isMax = false;
			}
			break;
		}
		updateSpeedPainel();
	}
	
	// Shows or hides the speed area in both layouts; ticking and speed tracking continue either
	// way.
	public void showSpeed(boolean show){
		if(show){
			displaySpeedPort.setVisibility(View.VISIBLE);
			displaySpeedLand.setVisibility(View.VISIBLE);
		}else{
			displaySpeedPort.setVisibility(View.GONE);
			displaySpeedLand.setVisibility(View.GONE);
		}
	}

	// Rewrites unit labels and the top speed in the chosen unit, then setSpeed() redraws the
	// current speed.
	public void setTypeSpeed(int t) {
		typeSpeed = t;
		switch (t) {
		case 1:
			txtSpeedType.setText(getResources().getString(R.string.mph));
			txtSpeedType2.setText(getResources().getString(R.string.mph));
			txtSpeedMaxType.setText(getResources().getString(R.string.mphMax));
			txtSpeedMaxType2.setText(getResources().getString(R.string.mphMax));
			txtSpeedMax.setText(GeoFunctionsUtil.getSpeedTextMph(speedMax));
			txtSpeedMax2.setText(GeoFunctionsUtil.getSpeedTextMph(speedMax));
			break;
		default:
			txtSpeedType.setText(getResources().getString(R.string.kmh));
			txtSpeedType2.setText(getResources().getString(R.string.kmh));
			txtSpeedMaxType.setText(getResources().getString(R.string.kmhMax));
			txtSpeedMaxType2.setText(getResources().getString(R.string.kmhMax));
			txtSpeedMax.setText(GeoFunctionsUtil.getSpeedTextKmh(speedMax));
			txtSpeedMax2.setText(GeoFunctionsUtil.getSpeedTextKmh(speedMax));
			break;
		}
		setSpeed(speed);
	}
	
	// lights one of ten indicators per tenth of the training's top speed
	private void updateSpeedPainel() {
		// Example: training top 100 gives step 10; speed 35 lights indicators 0 to 3 (stages 0,
		// 10, 20, 30), and speed 0 lights none since the test is strict. Nothing is drawn while no
		// training top speed above 0 exists.
		if(trainingMaxSpeed > 0.0f){
			float step = trainingMaxSpeed / 10.0f;
			for (int i = 0; i < 10; i++) {
				float stage = step * i;
				boolean bright = (speed > stage) ? true : false;
				if(speedPanel[i] != bright){
					speedPanel[i] = bright;
					updateSpeedIndicator(i, bright);
				}
			}
		}
	}
	
	// Indicators 0 to 5 use the low image, 6 and 7 the middle one and 8 and 9 the max one, each on
	// both layouts; any other index changes nothing.
	private void updateSpeedIndicator(int index, boolean bright) {
		switch (index) {
		case 0:
			if(bright){
				speed1.setImageResource(R.drawable.speed_low);
				speedLand1.setImageResource(R.drawable.speed_low);
			}else{
				speed1.setImageResource(R.drawable.speed_off);
				speedLand1.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 1:
			if(bright){
				speed2.setImageResource(R.drawable.speed_low);
				speedLand2.setImageResource(R.drawable.speed_low);
			}else{
				speed2.setImageResource(R.drawable.speed_off);
				speedLand2.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 2:
			if(bright){
				speed3.setImageResource(R.drawable.speed_low);
				speedLand3.setImageResource(R.drawable.speed_low);
			}else{
				speed3.setImageResource(R.drawable.speed_off);
				speedLand3.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 3:
			if(bright){
				speed4.setImageResource(R.drawable.speed_low);
				speedLand4.setImageResource(R.drawable.speed_low);
			}else{
				speed4.setImageResource(R.drawable.speed_off);
				speedLand4.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 4:
			if(bright){
				speed5.setImageResource(R.drawable.speed_low);
				speedLand5.setImageResource(R.drawable.speed_low);
			}else{
				speed5.setImageResource(R.drawable.speed_off);
				speedLand5.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 5:
			if(bright){
				speed6.setImageResource(R.drawable.speed_low);
				speedLand6.setImageResource(R.drawable.speed_low);
			}else{
				speed6.setImageResource(R.drawable.speed_off);
				speedLand6.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 6:
			if(bright){
				speed7.setImageResource(R.drawable.speed_middle);
				speedLand7.setImageResource(R.drawable.speed_middle);
			}else{
				speed7.setImageResource(R.drawable.speed_off);
				speedLand7.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 7:
			if(bright){
				speed8.setImageResource(R.drawable.speed_middle);
				speedLand8.setImageResource(R.drawable.speed_middle);
			}else{
				speed8.setImageResource(R.drawable.speed_off);
				speedLand8.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 8:
			if(bright){
				speed9.setImageResource(R.drawable.speed_max);
				speedLand9.setImageResource(R.drawable.speed_max);
			}else{
				speed9.setImageResource(R.drawable.speed_off);
				speedLand9.setImageResource(R.drawable.speed_off);
			}
			break;
			
		case 9:
			if(bright){
				speed10.setImageResource(R.drawable.speed_max);
				speedLand10.setImageResource(R.drawable.speed_max);
			}else{
				speed10.setImageResource(R.drawable.speed_off);
				speedLand10.setImageResource(R.drawable.speed_off);
			}
			break;
		}
	}

	// Positive when the new lap is slower than the best, negative when faster.
	private long computeDiffBestTime(long newTime, long bestTime){
		return newTime - bestTime;
	}
	
	// Called from the tick loop, when running starts and from setBase().
	public interface OnChronometerTickListener {
		void onChronometerTick(Chronometer chronometer);
	}
	
}
