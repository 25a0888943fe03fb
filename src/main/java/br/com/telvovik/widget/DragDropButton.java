/*
 * A horizontal slide-to-confirm control. A Button inside this RelativeLayout follows the finger
 * because its left margin is rewritten on each move, and the margin stops at the far edge of the
 * container. Styling comes from XML attributes, which are read once at construction and applied
 * when the layout is inflated. On release, a drag that reached the far edge reports dragEnd to the
 * registered listener and snaps back to zero margin. A shorter release, or a cancelled gesture,
 * hands the current margin to DragDropButtonRunnable, posted after 50 ms, with a tenth of that
 * margin as the step.
 */
package br.com.telvovik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import br.com.telvovik.R;
import br.com.telvovik.constant.ColorConstants;
import br.com.telvovik.runnable.DragDropButtonRunnable;

@SuppressLint("ClickableViewAccessibility")
public class DragDropButton extends RelativeLayout {
	
    /**
     * Last left margin set on the button, in pixels; the release and cancel paths pass it to
     * DragDropButtonRunnable as the distance to return.
     */
    private float marginLeft = 0.0f;
    
    private int button;    
    private float textButtonSize;
    private int buttonPressed;
    private String text;
    private String textColor = ColorConstants.BLACK;
    
    private Button btnDragDrop;

    /**
     * Extra pixels added to the button width in every position test: half of (width + this)
     * centres the finger, and the container width minus (width + this) marks the far limit.
     */
    private static final int DIFF_TOUCH_WIDTH = 10;
    
    private OnDragListener onDragListener;
    
    /**
     * Outer view handed to dragEnd from inside the anonymous touch listener, where this would be
     * the listener.
     */
    private DragDropButton myInstance;

    public DragDropButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        myInstance = this;
        
        loadAttributes(context, attrs);

        init();
    }

    public DragDropButton(Context context) {
        this(context, null);
    }

    public DragDropButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DragDropButton);

        // Only attributes present in the XML are visited. Absent ones leave their fields at 0, null
        // or black, and getDimension's default of 5 never applies.
        final int N = ta.getIndexCount();
        for (int attrFound = 0; attrFound < N; attrFound++) {
            int attr = ta.getIndex(attrFound);
            // Indexes into R.styleable.DragDropButton
            switch (attr) {
            
	            case R.styleable.DragDropButton_button:
	            	// Resource id 0 means the attribute was absent; init still applies it, but the
	            	// up and cancel handlers skip restoring it.
	            	button = ta.getResourceId(attr, 0);
	                break;
	
	            case R.styleable.DragDropButton_textButtonSize:
	            	textButtonSize = ta.getDimension(attr, 5.0f);
	                break;

	            case R.styleable.DragDropButton_buttonPressed:
	            	buttonPressed = ta.getResourceId(attr, 0);
	                break;

	            case R.styleable.DragDropButton_text:
	            	text = ta.getString(attr);
	                break;

	            case R.styleable.DragDropButton_textColor:
	            	textColor = ta.getString(attr);
	                break;

	            default:
	            	break;
            }
        }
        ta.recycle();
    }

    private void init() {        
        View.inflate(getContext(), R.layout.view_drag_drop_button, this);
        
        btnDragDrop = (Button) findViewById(R.id.btnDragDropWidget);   
        
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a bad
        // textColor attribute makes construction fail.
        btnDragDrop.setTextColor(Color.parseColor(textColor));
        btnDragDrop.setBackgroundResource(button);
        btnDragDrop.setText(text);
        btnDragDrop.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
        btnDragDrop.setTypeface(btnDragDrop.getTypeface(), Typeface.BOLD);
        
        btnDragDrop.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				
				switch (evt.getAction()) {
	            	
		            case MotionEvent.ACTION_MOVE :
		
		            	// Works on a copy of the button's params and installs it with
		            	// setLayoutParams, so the button is laid out again on each move.
		            	RelativeLayout.LayoutParams layoutParamsActionMove = new RelativeLayout.LayoutParams(v.getLayoutParams());
		            	
		            	// The offset is the raw screen X minus half of (width + 10). For example,
		            	// width 90 gives (90+10)/2 = 50 with integer division, so a touch at 200
		            	// yields an offset of 150. An offset of 0 or less leaves the copied margin
		            	// as it is.
		            	if (evt.getRawX() - ((v.getWidth() + DIFF_TOUCH_WIDTH)/2) > 0) {
		            		
		            		layoutParamsActionMove.leftMargin += evt.getRawX() - ((v.getWidth() + DIFF_TOUCH_WIDTH)/2);
		                    
		            		// The limit is the container width minus (width + 10). With a
		            		// container of 400 and a width of 90 it is 300, so a touch at 360
		            		// (offset 310) pins the margin at 300.
		            		if(evt.getRawX() - ((v.getWidth() + DIFF_TOUCH_WIDTH)/2) >= getWidth() - (v.getWidth() + DIFF_TOUCH_WIDTH)) {
		                    	
		                    	layoutParamsActionMove.leftMargin = getWidth() - (v.getWidth() + DIFF_TOUCH_WIDTH);
		                    }
		                }
		                marginLeft = layoutParamsActionMove.leftMargin;
		                v.setLayoutParams(layoutParamsActionMove);
		                break;
		                
		            case MotionEvent.ACTION_UP :
		            	
		            	if (button != 0)
		            		v.setBackgroundResource(button);
		
		                boolean isFinish = false;
		                
		                // Same edge test as the move clamp, so only a release at or past the limit
		                // counts as finished.
		                if (evt.getRawX() - ((v.getWidth() + DIFF_TOUCH_WIDTH)/2) >= getWidth() - (v.getWidth() + DIFF_TOUCH_WIDTH)) {
		                	
		                	isFinish = true;
		                	if (onDragListener != null)
		                		onDragListener.dragEnd(myInstance);
		                    RelativeLayout.LayoutParams layoutParamsActionUp = (RelativeLayout.LayoutParams) btnDragDrop.getLayoutParams();
		                    layoutParamsActionUp.leftMargin = 0;
		                    marginLeft = layoutParamsActionUp.leftMargin;
		                    btnDragDrop.setLayoutParams(layoutParamsActionUp);
		                }
		                
		                // Return Button to left position
		                if (!isFinish) {
		                	
		                    // The step is a tenth of the distance, so 150 px gives 15 px. The
		                    // runnable is posted 50 ms later on a Handler bound to the current
		                    // thread's Looper.
		                    final float marginRemove = marginLeft / 10;
		                    
		                    Runnable waiter = new DragDropButtonRunnable(btnDragDrop, marginLeft, marginRemove);

		                    new Handler().postDelayed(waiter, 50);
		                }
		                break;

		            case MotionEvent.ACTION_CANCEL :
		            	// A gesture taken away mid-drag slides back as a release short of the end does.
		            	if (button != 0)
		            		v.setBackgroundResource(button);
		            	new Handler().postDelayed(new DragDropButtonRunnable(btnDragDrop, marginLeft, marginLeft / 10), 50);
		            	break;

		            case MotionEvent.ACTION_DOWN :
		            	
		            	if (buttonPressed != 0)
		            		v.setBackgroundResource(buttonPressed);
		            	break;

	            	default:
	            		break;
	            }

	            // Consuming every event keeps the Button's own touch handling, including click
	            // callbacks, from running.
	            return true;
			}
		});
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    /**
     * Fires dragEnd without any drag and reports whether a listener was there to receive it; the
     * button is not moved.
     */
    public boolean callOnDrag() {
    	
        if (onDragListener != null) {
        	
            onDragListener.dragEnd(this);
            return true;
        }
        return false;
    }

    public interface OnDragListener {
    	void dragEnd(DragDropButton view);
    }
}
