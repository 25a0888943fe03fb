/*
 * A five-step signal meter built from paired images inflated from a layout. Each step has one
 * image that marks it lit and another that marks it unlit. setLevel turns a count from 0 to 5 into
 * an on/off pattern, lighting steps from the first upward and showing exactly one image of each
 * pair. setLoading keeps a flag that isLoading returns. Turning the flag on posts a
 * GpsSignalConnectRunnable after 500 ms, and turning it off clears the meter to level 0.
 */
package br.com.telvovik.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.telvovik.R;
import br.com.telvovik.runnable.GpsSignalConnectRunnable;

public class GpsSignalBar extends LinearLayout {

	/**
	 * Read back through isLoading and set only by setLoading.
	 */
	private boolean loading = false;
	
    public GpsSignalBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        init();
    }

    public GpsSignalBar(Context context) {
        this(context, null);
    }

    public GpsSignalBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {        
        View.inflate(getContext(), R.layout.view_gps_signal_bar, this);
    }
    
    public void setLevel(int level) {
    	
    	// Views are looked up again on every call, which works because every constructor inflates
    	// the layout through init first.
    	ImageView level1On = (ImageView)findViewById(R.id.level1_on);
    	ImageView level2On = (ImageView)findViewById(R.id.level2_on);
    	ImageView level3On = (ImageView)findViewById(R.id.level3_on);
    	ImageView level4On = (ImageView)findViewById(R.id.level4_on);
    	ImageView level5On = (ImageView)findViewById(R.id.level5_on);

    	ImageView level1Off = (ImageView)findViewById(R.id.level1_off);
    	ImageView level2Off = (ImageView)findViewById(R.id.level2_off);
    	ImageView level3Off = (ImageView)findViewById(R.id.level3_off);
    	ImageView level4Off = (ImageView)findViewById(R.id.level4_off);
    	ImageView level5Off = (ImageView)findViewById(R.id.level5_off);

    	// Level n shows the first n lit images and hides their unlit twins. For level 3, steps 1
    	// to 3 are lit and steps 4 and 5 are unlit. Values outside 0 to 5 match no case and leave
    	// the meter as it was.
    	switch (level) {
	    	case 0:
	    		
	    		level1On.setVisibility(View.GONE);
	    		level2On.setVisibility(View.GONE);
	    		level3On.setVisibility(View.GONE);
	    		level4On.setVisibility(View.GONE);
	    		level5On.setVisibility(View.GONE);

	    		level1Off.setVisibility(View.VISIBLE);
	    		level2Off.setVisibility(View.VISIBLE);
	    		level3Off.setVisibility(View.VISIBLE);
	    		level4Off.setVisibility(View.VISIBLE);
	    		level5Off.setVisibility(View.VISIBLE);
	    		
	    		break;
	    		
	    	case 1:
	    		
	    		level1On.setVisibility(View.VISIBLE);
	    		level2On.setVisibility(View.GONE);
	    		level3On.setVisibility(View.GONE);
	    		level4On.setVisibility(View.GONE);
	    		level5On.setVisibility(View.GONE);

	    		level1Off.setVisibility(View.GONE);
	    		level2Off.setVisibility(View.VISIBLE);
	    		level3Off.setVisibility(View.VISIBLE);
	    		level4Off.setVisibility(View.VISIBLE);
	    		level5Off.setVisibility(View.VISIBLE);
	    		
	    		break;
	    		
	    	case 2:
	    		
	    		level1On.setVisibility(View.VISIBLE);
	    		level2On.setVisibility(View.VISIBLE);
	    		level3On.setVisibility(View.GONE);
	    		level4On.setVisibility(View.GONE);
	    		level5On.setVisibility(View.GONE);
	
	    		level1Off.setVisibility(View.GONE);
	    		level2Off.setVisibility(View.GONE);
	    		level3Off.setVisibility(View.VISIBLE);
	    		level4Off.setVisibility(View.VISIBLE);
	    		level5Off.setVisibility(View.VISIBLE);
	    		
	    		break;
	    		
	    	case 3:
	    		
	    		level1On.setVisibility(View.VISIBLE);
	    		level2On.setVisibility(View.VISIBLE);
	    		level3On.setVisibility(View.VISIBLE);
	    		level4On.setVisibility(View.GONE);
	    		level5On.setVisibility(View.GONE);
	
	    		level1Off.setVisibility(View.GONE);
	    		level2Off.setVisibility(View.GONE);
	    		level3Off.setVisibility(View.GONE);
	    		level4Off.setVisibility(View.VISIBLE);
	    		level5Off.setVisibility(View.VISIBLE);
	    		
	    		break;
	    		
	    	case 4:
	    		
	    		level1On.setVisibility(View.VISIBLE);
	    		level2On.setVisibility(View.VISIBLE);
	    		level3On.setVisibility(View.VISIBLE);
	    		level4On.setVisibility(View.VISIBLE);
	    		level5On.setVisibility(View.GONE);
	
	    		level1Off.setVisibility(View.GONE);
	    		level2Off.setVisibility(View.GONE);
	    		level3Off.setVisibility(View.GONE);
	    		level4Off.setVisibility(View.GONE);
	    		level5Off.setVisibility(View.VISIBLE);
	    		
	    		break;
	    		
	    	case 5:
	    		
	    		level1On.setVisibility(View.VISIBLE);
	    		level2On.setVisibility(View.VISIBLE);
	    		level3On.setVisibility(View.VISIBLE);
	    		level4On.setVisibility(View.VISIBLE);
	    		level5On.setVisibility(View.VISIBLE);

	    		level1Off.setVisibility(View.GONE);
	    		level2Off.setVisibility(View.GONE);
	    		level3Off.setVisibility(View.GONE);
	    		level4Off.setVisibility(View.GONE);
	    		level5Off.setVisibility(View.GONE);
	    		
    		// Level 5 falls through to here, where the only action is the break.
    		default:
    			
	    			break;
    	}
    }
    
	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		
		this.loading = loading;
		
    	// The runnable receives this bar and true, and runs 500 ms later on a Handler tied to the
    	// calling thread's Looper.
    	if (loading) {
    		
            Runnable waiter = new GpsSignalConnectRunnable(this, true);
            new Handler().postDelayed(waiter, 500);
    	}
    	else {
    		
    		// Stopping resets the meter to level 0, with every step unlit.
    		setLevel(0);
    	}
	}
}
