/*
 * Hosts a translucent OpenGL ES 2.0 surface and hands its drawing, sizing and context lifetime to
 * a TriDBrowser engine. It also turns touch and accelerometer input into messages for that engine.
 * Each touch event is first hit-tested against the engine. It is then translated on the UI thread
 * into button, move, wheel and per-pointer messages, with both coordinates packed into one int.
 * EventRenderer queues these messages under a lock and delivers them on the rendering thread just
 * before and after each engine draw, merging repeated moves. Accelerometer readings are throttled,
 * filtered and sent as a text notification, and pause and resume stop and restart rendering, the
 * engine and the sensor listener together.
 */
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TriDContentsView extends GLSurfaceView {

	private static final boolean DEBUG = false;

	/**
	 * Marks that no pointer owns the primary button; it is set at construction and after the
	 * owning pointer lifts.
	 */
	private static final int	   INVALID_POINTER_ID = -1;

	/**
	 * Message type codes passed unchanged as the first argument of the engine's touch messages.
	 */
	private static final int       WM_MOUSEMOVE = 0x0200;
	private static final int       WM_LBUTTONDOWN = 0x0201;
	private static final int       WM_LBUTTONUP = 0x0202;
	private static final int       WM_MOUSEWHEEL = 0x020a;
	private static final long MK_LBUTTON    = 0x0001;
	private static final long MK_MBUTTON    = 0x0010;

	private static final int WM_USER_TOUCHES_BEGAN = 0x0401;
	private static final int WM_USER_TOUCHES_MOVED = 0x0402;
	private static final int WM_USER_TOUCHES_ENDED = 0x0403;
	
    /**
     * Dividing a reading by this negative value rescales it to multiples of gravity with the sign
     * flipped, so 9.81 becomes -1.0.
     */
    private static final float GRAVITY = -9.81f;
    /**
     * A new reading is dropped unless at least one axis differs from the last sent reading by this
     * much or more.
     */
    private static final float SENSOR_THRESHOLD = 0.1f;
    /**
     * Milliseconds that must pass between two processed sensor readings.
     */
    private static final long SENSOR_CHECK_TIME = 100;

    /**
     * Wheel step per unit of pinch change, divided by the local zoom scale in the two-pointer move
     * case.
     */
    private static final float WHEEL_DELTA = 120;
    private static String TAG = "TriDContentsView";

    private TriDBrowser engineAPI;

    private EventRenderer myRenderer;
    
    /**
     * Set by a two-pointer move; the next pointer-up then sends a recentring move and clears it.
     */
    private boolean multipleTouched;
    private boolean showLog = false;
    
	private SensorManager sensorManager; 
	private AccelerationListener accelerationListener;
	private Sensor accelerationSensor;
	/**
	 * Starting at -1 lets the first reading pass the time check.
	 */
	private long lastUpdateForAccelerationSensor = -1;

	/**
	 * Last values sent; starting at zero means a first reading within 0.1 of zero on every axis is
	 * dropped.
	 */
	private float accelerationX = 0f;
	private float accelerationY = 0f;
	private float accelerationZ = 0f;
	
	/**
	 * Id of the pointer that went down first in the current gesture; only its lift sends a
	 * button-up.
	 */
	private	int mActivePointerId;
	
	/**
	 * Finger distance when the second pointer went down, or -1 when unset; a two-finger move
	 * within 20 pixels of it counts as a pan.
	 */
	private float initialDistance;
	/**
	 * Distance at the previous two-pointer move, used as the base for each wheel delta.
	 */
	private float prevDistance;
	/**
	 * Last packed position sent for each pointer id, so unchanged moves can be dropped; it is
	 * cleared on every first touch.
	 */
	private HashMap<Integer, Integer> touchMap;
	
	/**
	 * True sends view-local coordinates; false sends screen coordinates.
	 */
	public boolean useRelativeCoord = true;
	
	/**
	 * Builds the engine first, then sets up the GL surface, and registers the accelerometer
	 * listener last.
	 */
	public TriDContentsView(Context context, String developerKey, String appName, String extraData, OnNotifyListener handler, String pref_path, boolean pref_useSDCard, boolean pref_useInternalStorage) {
		super(context);

		try {
			String strRootDir = "";
			// The engine's storage root is the app's private files directory when internal storage
			// is chosen, otherwise the given path.
			if (pref_useInternalStorage) {
				strRootDir = context.getFilesDir().getAbsolutePath();
			}
			else {
				strRootDir = pref_path;
			}
			engineAPI = new com.rentanix.adlib.adrra.trid.TriDBrowser(getContext(), developerKey, appName, extraData, handler, strRootDir, pref_useSDCard, pref_useInternalStorage);
		}
		catch (Exception ex1) {
			ex1.printStackTrace();
			if(showLog) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [1].");
			// On failure the constructor returns before init, so no renderer is set and the
			// sensor, touch map and renderer fields stay unset; the view's later calls then do
			// nothing.
			return;
		}
		catch (StackOverflowError ex2) {
			if(showLog) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [2]." + ex2);
			return;
		}
		catch (Error ex3) {
			if(showLog) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [3]." + ex3);
			return;
		}
		catch (Throwable ex3) {
			if(showLog) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [4].");
			return;
		}
		
		this.sensorManager = null;
		this.accelerationListener = null;
		this.accelerationSensor = null;

		this.mActivePointerId = INVALID_POINTER_ID;

		this.initialDistance = -1;
		this.prevDistance = -1;
		
		this.multipleTouched = false;

		touchMap = new HashMap<Integer, Integer>();

		// Requests a translucent surface with 8 bits per channel, at least 16 depth bits and no
		// stencil requirement.
		init(true, 16, 0);
		
        // The listener for the default sensor of type 1 is registered here and again in each
        // onResume, and removed in onPause.
        SensorManager sensorManager = (SensorManager) getContext().getSystemService("sensor");
        this.sensorManager = sensorManager;
        this.accelerationSensor = sensorManager.getDefaultSensor(1);
        this.accelerationListener = new AccelerationListener();
        sensorManager.registerListener(this.accelerationListener, this.accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);		
	}

    
    /**
     * Drains the EGL error queue until it reports success, logging each code with the prompt, so a
     * later check reports only new errors.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

	private void init(boolean translucent, int depth, int stencil) {

		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		// GLSurfaceView accepts the context factory and config chooser only before setRenderer, so
		// both are set before the renderer below.
		setEGLContextFactory(new ContextFactory(this.engineAPI));
		
		// The opaque variant asks for 5-6-5 colour with no alpha.
		setEGLConfigChooser(translucent ? new ConfigChooser(8, 8, 8, 8, depth, stencil) : new ConfigChooser(5, 6, 5, 0, depth, stencil));

		myRenderer = new EventRenderer(this.engineAPI);
		
		setRenderer(myRenderer);
	}

	
    // Packs two 16-bit values into one int, low word first.
    private static int makeLong(short low, short high) {
        // Example: low 100 and high 200 give 100 | 200 << 16 = 13107300. Masking each half keeps a
        // negative short from filling the other half with sign bits, and coordinates outside the
        // signed 16-bit range wrap when cast.
        return low & 0xffff | (high & 0xffff) << 16;
    }

    /**
     * Asks the engine whether the point lies on its content, using the same coordinate choice as
     * the messages; it returns false when there is no engine.
     */
    public boolean canProcessTouchEvent(final MotionEvent motionEvent)
    {
		int x = ( this.useRelativeCoord ) ? (int)motionEvent.getX() : (int)motionEvent.getRawX();
		int y = ( this.useRelativeCoord ) ? (int)motionEvent.getY() : (int)motionEvent.getRawY();		
        return engineAPI != null && engineAPI.checkHitTest(x, y);
    }
	
	public String getPath() {

		return engineAPI == null ? null : engineAPI.getPath();
	}

    public void goToApp(String deeplink, String referral) {

    	// A null deep link does nothing; any throwable from the engine is caught and logged only
    	// when logging is on.
    	if(deeplink != null) {
    		try {

    			if(showLog) Log.d("log", "goToApp - " + deeplink + ", " + referral);
    			
    			engineAPI.goToApp(deeplink, referral);
    			
	    	} catch(Exception ex1) {
	    		ex1.printStackTrace();
	    		if(showLog) Log.e("error", "TriDContentsView - error on goToApp [1].");
	    	} catch(StackOverflowError ex2) {
	    		if(showLog) Log.e("error", "TriDContentsView - error on goToApp [2]." + ex2);
	    	} catch(Error ex3) {
	    		if(showLog) Log.e("error", "TriDContentsView - error on goToApp [3]." + ex3);
	    	} catch(Throwable ex3) {
	    		if(showLog) Log.e("error", "TriDContentsView - error on goToApp [4].");
	    	} 	     		
    	}     		
    }
    
    /**
     * When the engine was never created, the call fails inside the try and is swallowed, so
     * callers can notify without checking.
     */
    public void notify(String method, String param) {
    	try {
	        engineAPI.notifyMessage(method, param);
    	} catch(Exception ex1) {
    		ex1.printStackTrace();
    		if(showLog) Log.e("error", "TriDContentsView - error on notify [1].");
    	} catch(StackOverflowError ex2) {
    		if(showLog) Log.e("error", "TriDContentsView - error on notify [2]." + ex2);
    	} catch(Error ex3) {
    		if(showLog) Log.e("error", "TriDContentsView - error on notify [3]." + ex3);
    	} catch(Throwable ex3) {
    		if(showLog) Log.e("error", "TriDContentsView - error on notify [4].");
    	}     	
    }
    
	@Override
	public void onPause()
	{
		if (engineAPI == null)
			return;
		// While paused, the renderer skips flushing and drawing, so touch messages enqueued
		// meanwhile wait until drawing resumes.
		myRenderer.paused = true;
		engineAPI.pause(true);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		if (this.sensorManager != null && this.accelerationListener != null) {
			this.sensorManager.unregisterListener(this.accelerationListener);
		}
		
		if(showLog) Log.d("log", "onPause");
	}

	@Override
	public void onResume() {
		if (engineAPI == null)
			return;
		myRenderer.paused = false;
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		engineAPI.pause(false);

		// Re-registration needs all three fields, and they are set only when the constructor got
		// past engine creation.
		if (this.sensorManager != null && this.accelerationListener != null && this.accelerationSensor != null) {
			this.sensorManager.registerListener(this.accelerationListener, this.accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		if(showLog) Log.d("log", "onResume");
	}
	
	/**
	 * Forwards changed accelerations to the engine through notify, from the thread that delivers
	 * sensor events.
	 */
	final class AccelerationListener implements SensorEventListener {

		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public final void onSensorChanged(SensorEvent event) {

			long currentTime = System.currentTimeMillis();
			// At most one reading per 100 ms is considered; readings inside the window are
			// dropped, not delayed.
			if ((currentTime - TriDContentsView.this.lastUpdateForAccelerationSensor) > TriDContentsView.SENSOR_CHECK_TIME) {
				TriDContentsView.this.lastUpdateForAccelerationSensor = currentTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				// A reading is dropped only if all three axes stay within the threshold. For
				// example, after (0, 0, 9.81), a new (0.05, 0, 9.85) is dropped but (0.2, 0, 9.81)
				// is sent.
				if ((Math.abs(TriDContentsView.this.accelerationX - x) < TriDContentsView.SENSOR_THRESHOLD)
						&& (Math.abs(TriDContentsView.this.accelerationY - y) < TriDContentsView.SENSOR_THRESHOLD)
						&& (Math.abs(TriDContentsView.this.accelerationZ - z) < TriDContentsView.SENSOR_THRESHOLD)) {
					return;
				}

				TriDContentsView.this.accelerationX = x;
				TriDContentsView.this.accelerationY = y;
				TriDContentsView.this.accelerationZ = z;

				// Example: (0, 0, 9.81) is sent as "-0.0 -0.0 -1.0".
				String str = Float.toString(x / GRAVITY) + " " + Float.toString(y / GRAVITY) + " " + Float.toString(z / GRAVITY); 
				TriDContentsView.this.notify("_SENSOR_ACCELERATION", str);				
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		// Each event is hit-tested on its own. Returning false for a down leaves the gesture to
		// other views, and a later event outside the hit area is dropped without updating any
		// pointer state.
		if (!this.canProcessTouchEvent(motionEvent)) {
			return false;
		}
		
		// Screen offset of the first pointer. It is added to every pointer's indexed view
		// coordinates when screen coordinates are wanted, since the indexed getters give view
		// coordinates only.
		float x_bias = motionEvent.getRawX() - motionEvent.getX();
		float y_bias = motionEvent.getRawY() - motionEvent.getY();
		
        final int action = motionEvent.getAction();

        // Pixel band around the starting pinch distance that is treated as a two-finger pan rather
        // than a zoom.
        float DISTANCE_MARGIN = 20.0f;
        float WHEEL_ZOOMSCALE = 10.0f;
        
        switch (action & MotionEvent.ACTION_MASK) {
        
        	case MotionEvent.ACTION_DOWN: 
        	{
        		float newX = ( this.useRelativeCoord ) ? motionEvent.getX() : motionEvent.getRawX();
        		float newY = ( this.useRelativeCoord ) ? motionEvent.getY() : motionEvent.getRawY();
    			
				// A first finger starts a new gesture: it becomes the primary pointer, the pinch
				// flag resets and old per-pointer positions are discarded.
				this.mActivePointerId = motionEvent.getPointerId(0);
				this.multipleTouched = false;
				
				{
					int lParam = makeLong((short)newX, (short)newY);
					
					this.touchMap.clear();
					this.touchMap.put(this.mActivePointerId, lParam);
					
					// The primary pointer gets both a button-down with wParam 0 and a per-pointer
					// begin carrying its id.
					myRenderer.enqueue(WM_LBUTTONDOWN, 0, lParam);
					myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, this.mActivePointerId, lParam);
				}

				break;
				
        	}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_POINTER_UP: {
				
				// For ACTION_UP and ACTION_CANCEL the index bits are zero, so pointer 0 is used.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = motionEvent.getPointerId(pointerIndex);
				
        		float newX = ( this.useRelativeCoord ) ? motionEvent.getX(pointerIndex) : motionEvent.getX(pointerIndex) + x_bias;
        		float newY = ( this.useRelativeCoord ) ? motionEvent.getY(pointerIndex) : motionEvent.getY(pointerIndex) + y_bias;
				
				int pointerCount = motionEvent.getPointerCount();
				
				// Only the primary pointer's lift sends a button-up. Afterwards, a single
				// remaining finger's moves send nothing until the next first touch, because the
				// single-pointer branch needs a matching primary id.
				if (this.mActivePointerId == pointerId) {
					int lParam = makeLong((short)newX, (short)newY);
						myRenderer.enqueue(WM_LBUTTONUP, 0, lParam);
				    
						this.mActivePointerId = INVALID_POINTER_ID;		
				}
				
				// After a pinch, a move is sent to the midpoint of the two fingers, or to pointer
				// 0 if only one is listed, and the pinch reference resets to -1. The event still
				// lists the lifting pointer, so a count of 2 means the pinch's two fingers.
				if (this.multipleTouched == true) {
					this.initialDistance = -1;
					
					float newX0 = ( this.useRelativeCoord ) ? motionEvent.getX(0) : motionEvent.getX(0) + x_bias;
		    		float newY0 = ( this.useRelativeCoord ) ? motionEvent.getY(0) : motionEvent.getY(0) + y_bias;				
    				
		    		if (pointerCount==2) {
		    			
			    		float newX1 = ( this.useRelativeCoord ) ? motionEvent.getX(1) : motionEvent.getX(1) + x_bias;
			    		float newY1 = ( this.useRelativeCoord ) ? motionEvent.getY(1) : motionEvent.getY(1) + y_bias;		
	    				
			    		newX0 = newX0 + newX1;
			    		newX0 *= 0.5f;
			    		newY0 = newY0 + newY1;
			    		newY0 *= 0.5f;
		    		}
		    		
		    		myRenderer.enqueue(WM_MOUSEMOVE, 0, makeLong((short)newX0, (short)newY0)); 
					
					this.multipleTouched = false;
				}
				
				// Every lift or cancel ends its own pointer, whether primary or not.
				myRenderer.enqueue(WM_USER_TOUCHES_ENDED, pointerId, makeLong((short)newX, (short)newY));
				
				break;
        	}

        	case MotionEvent.ACTION_MOVE: {

    			int pointerId = motionEvent.getPointerId(0);
    			int lParam = makeLong((short)((this.useRelativeCoord) ? motionEvent.getX(0) : motionEvent.getX(0) + x_bias ), 
   				     				  (short)((this.useRelativeCoord) ? motionEvent.getY(0) : motionEvent.getY(0) + y_bias ));

    			int pointerCount = motionEvent.getPointerCount();
    			
    			HashMap<Integer, Integer> pointerMap = new HashMap<Integer, Integer>();
    			
    			// With a single primary pointer, an unchanged position is consumed with nothing
    			// sent. Otherwise a mouse move with wParam 1 and a per-pointer move are queued.
    			if (pointerCount == 1 && this.mActivePointerId == pointerId) {
    				
    				if (this.touchMap.get(pointerId) == lParam) {
    					return true;
    				}
    				
    				this.touchMap.put(pointerId, lParam);
    				myRenderer.enqueue(WM_MOUSEMOVE, 1, lParam);
    				
    				pointerMap.put(pointerId, lParam);
    				
    			}
    			
    			// With two or more pointers, each pointer whose packed position differs from the
    			// stored one is recorded and marked for a per-pointer move. If none changed, the
    			// event is consumed with nothing sent.
    			if (pointerCount >= 2) {
    				
    				boolean isSame = true;
    				
    				for (int i=0; i<pointerCount; i++) {
    					
    					int pointerId2 = motionEvent.getPointerId(i);
    					int lParam2 = makeLong((short)((this.useRelativeCoord) ? motionEvent.getX(i) : motionEvent.getX(i) + x_bias ), 
    							 			   (short)((this.useRelativeCoord) ? motionEvent.getY(i) : motionEvent.getY(i) + y_bias ));
    					
    					Integer intObj = this.touchMap.get(pointerId2);
    					if (intObj == null || intObj != lParam2) {
    						isSame = false;
    						this.touchMap.put(pointerId2, lParam2);
    						pointerMap.put(pointerId2, lParam2);
    					}
    				}
    				if (isSame) {
    					return true;
    				}
    			}    			
    			
    			// Example: fingers at (100,100) and (400,500) give distance 500 and midpoint
    			// (250,300). If the pinch began at 490, the 10-pixel gap is inside the margin and
    			// a pan move is sent. If it began elsewhere and the previous distance was 480, a
    			// wheel of 120*20/10 = 240 is sent.
    			if (pointerCount == 2) {
    				
    				float newX0 = ( this.useRelativeCoord ) ? motionEvent.getX(0) : motionEvent.getX(0) + x_bias;
    				float newY0 = ( this.useRelativeCoord ) ? motionEvent.getY(0) : motionEvent.getY(0) + y_bias;
    				
    				float newX1 = ( this.useRelativeCoord ) ? motionEvent.getX(1) : motionEvent.getX(1) + x_bias;
    				float newY1 = ( this.useRelativeCoord ) ? motionEvent.getY(1) : motionEvent.getY(1) + y_bias;
    				
					float dx = newX0 - newX1;
					float dy = newY0 - newY1;
					
					float distance = (float)Math.sqrt(dx * dx + dy * dy);
					
					float newX = newX0 + newX1;
					float newY = newY0 + newY1;
					newX *= 0.5f;
					newY *= 0.5f;
				
						
					if (Math.abs(distance - this.initialDistance) < DISTANCE_MARGIN) {
						
						myRenderer.enqueue(WM_MOUSEMOVE, MK_MBUTTON, makeLong((short)newX, (short)newY));
					
					}
					else {

					    // The delta goes in the high 16 bits of wParam and the midpoint in lParam,
					    // so 120 becomes 120 << 16 = 7864320; a growing distance gives a positive
					    // delta.
					    int scaleDelta = (int)(WHEEL_DELTA * (distance - this.prevDistance)/WHEEL_ZOOMSCALE);

					    myRenderer.enqueue(WM_MOUSEWHEEL, makeLong((short)0, (short)(scaleDelta)),  makeLong((short)newX, (short)newY));
						
					}
					// Updated after every two-pointer move, pan or wheel, so each wheel step
					// measures only the change since the last move.
					this.prevDistance = distance;
					
					this.multipleTouched = true;					
				}
    			
    			// Per-pointer moves go out after any button or pinch message for this event, one
    			// per changed pointer, in hash-map order.
    			Set<Integer> keySet = pointerMap.keySet();
    			Iterator<Integer> iter = keySet.iterator();
    			
    			while(iter.hasNext() == true) {
    				
    				Integer key = iter.next();
    				Integer value = pointerMap.get(key);
    				
    				myRenderer.enqueue(WM_USER_TOUCHES_MOVED, key, value);
    				
    			}
				break;
        	}       		
        	
        	case (MotionEvent.ACTION_POINTER_DOWN): {
        		
        		// When the second finger lands, its distance from the first becomes both the pan
        		// reference and the wheel base. A third finger leaves them unchanged.
        		if (motionEvent.getPointerCount()==2) {
					
					float newX0 = ( this.useRelativeCoord ) ? motionEvent.getX(0) : motionEvent.getX(0) + x_bias;
					float newY0 = ( this.useRelativeCoord ) ? motionEvent.getY(0) : motionEvent.getY(0) + y_bias;
    				
					float newX1 = ( this.useRelativeCoord ) ? motionEvent.getX(1) : motionEvent.getX(1) + x_bias;
					float newY1 = ( this.useRelativeCoord ) ? motionEvent.getY(1) : motionEvent.getY(1) + y_bias;
					
					float dx = newX0 - newX1;
					float dy = newY0 - newY1;
					
					this.initialDistance = (float)Math.sqrt(dx * dx + dy * dy);
					this.prevDistance = this.initialDistance;
				}        		
		
        		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        		int pointerId = motionEvent.getPointerId(pointerIndex);
				
        		float newX = ( this.useRelativeCoord ) ? motionEvent.getX(pointerIndex) : motionEvent.getX(pointerIndex) + x_bias;
        		float newY = ( this.useRelativeCoord ) ? motionEvent.getY(pointerIndex) : motionEvent.getY(pointerIndex) + y_bias;
        		
				// Secondary pointers get only a per-pointer begin, never a button-down.
				myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, pointerId, makeLong((short)newX, (short)newY));
				
				break;

        	}
		}
		return true;
	}

	/**
	 * Releases only the engine's sounds; the GL surface and sensor listener are left as they are.
	 */
	public void release() {

		if (this.engineAPI != null)
			this.engineAPI.releaseAllSounds();
	}
	
	/**
	 * Picks an EGL config with exact red, green, blue and alpha sizes and at least the requested
	 * depth and stencil.
	 */
	static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;

		private static int EGL_OPENGL_ES2_BIT = 4;
		/**
		 * Matches any ES2-renderable config with at least 4 bits per colour channel; the exact
		 * sizes are checked in the loop.
		 */
		private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

		public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
			this.redSize = red;
			this.greenSize = green;
			this.blueSize = blue;
			this.alphaSize = alpha;
			this.depthSize = depth;
			this.stencilSize = stencil;
		}
		
		/**
		 * Single-element output buffer reused by every attribute query.
		 */
		private int[] attribValue = new int[1];

		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

			EGLConfig result = null;
			EGLConfig prevConfig = null;
			int[] num_config = new int[1];
			int prevDepthSize = 0;
			// The first call passes no array and only counts matches; the second fills an array of
			// that size.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				Log.d("error", "chooseConfig - No configs match configSpec");
				return result;
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

			int numConfigsSafe = configs.length;
			for (int i = 0; i < numConfigsSafe; i++) {
				EGLConfig config = configs[i];
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
				if ((d >= this.depthSize) && (s >= this.stencilSize)) {

					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
					int samples = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS);
					if ((r == this.redSize) && (g == this.greenSize) && (b == this.blueSize) && (a == this.alphaSize)) {
						// A config with at least 24 depth bits and a sample buffer is returned at
						// once. Otherwise the deepest match so far is kept, and on equal depth the
						// earlier one stays. Because the best depth starts at 0, a match with zero
						// depth bits is never kept.
						if ((d >= 24) && (samples > 0)) {
							Log.d("log", "chooseConfig - selected sampling size = "+samples+", d="+d);
							return config;
						}
						if (prevDepthSize < d) {
							prevDepthSize = d;
							Log.d("log", "chooseConfig - selected depth size = "+prevDepthSize);
							prevConfig = config;
						}
					}
				}
			}
			
			
			if(prevConfig == null) {
				Log.d("error", "chooseConfig - nothing."); 
			}
			return prevConfig;
		}
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			// A failed query reads as 0, which fails any size check above zero.
			if (egl.eglGetConfigAttrib(display, config, attribute, this.attribValue)) {
				return this.attribValue[0];
			}
			return 0;
		}		
	}
	
	/**
	 * Calls the engine's initFordeviceLost after each context creation and its deviceLost before
	 * each destruction.
	 */
	static final class ContextFactory implements GLSurfaceView.EGLContextFactory {

		private static int contextClientVersion = 12440;
		
		private TriDBrowser engine;
		
		public ContextFactory(TriDBrowser engine) {
			
			this.engine = engine;
		}
		
		public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			
			Log.w(TriDContentsView.TAG, "creating OpenGL ES 2.0 context");
			TriDContentsView.checkEglError("Before eglCreateContext", egl);
			// The value 2 pairs with the client-version attribute, matching the log line above,
			// and EGL_NONE ends the list.
			int[] attrib_list = { contextClientVersion, 2, EGL10.EGL_NONE };

			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			TriDContentsView.checkEglError("After eglCreateContext", egl);
			
			engine.initFordeviceLost();
			
			return context;
		}

		public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			
			Log.w(TriDContentsView.TAG, "destroyContext");
		
			// The engine is told while the context still exists, before eglDestroyContext runs.
			engine.deviceLost();
			
			egl.eglDestroyContext(display, context);
		}
	}
	
	/**
	 * Carries touch messages from the UI thread to the rendering thread: enqueue adds them under a
	 * lock on the pending list, and each frame moves them out and sends them to the engine.
	 */
	final static class EventRenderer implements GLSurfaceView.Renderer {

		/**
		 * One queued engine message: its type and two parameters, widened to long.
		 */
		final class TouchMessage {
			
			int type;
			long param1;
			long param2;
			
			public TouchMessage(int inType, long inParam1, long inParam2) {

				this.type = inType;
				this.param1 = inParam1;
				this.param2 = inParam2;
			}
			
			public TouchMessage(final TouchMessage copy) {
				
				this.type = copy.type;
				this.param1 = copy.param1;
				this.param2 = copy.param2;
			}
			
		};
		
		private TriDBrowser engine;
		
		/**
		 * Set under the lock in enqueue and cleared under it in flushPending; it tells the frame
		 * whether anything needs moving.
		 */
		private boolean hasPending = false;
		/**
		 * Written by the view on pause and resume, and read at each frame.
		 */
		boolean paused = false;
		
		private Vector<TouchMessage> pendingEvents;		
		/**
		 * Touched only on the rendering thread, so messages can be sent after the lock is
		 * released.
		 */
		Vector<TouchMessage> readyEvents = new Vector<TouchMessage>();

		public EventRenderer(TriDBrowser engine) {
			this.engine = engine;
			this.pendingEvents = new Vector<TouchMessage>();
		}
		
		private void flushPending() {
			
			if (hasPending == true) {
				// Messages are copied under the lock and sent outside it, so enqueue on the UI
				// thread never waits while the engine handles them.
				synchronized (this.pendingEvents) 
				{
					for (final TouchMessage event : this.pendingEvents) 
					{
						this.readyEvents.add(new TouchMessage(event));
					}
					this.pendingEvents.clear();
					hasPending = false;
				}
				
				for (final TouchMessage event : this.readyEvents)
				{
					this.engine.sendTouchMessage(event.type, event.param1, event.param2);
				}
				this.readyEvents.clear();
			}					
		}
		
		private static boolean isBatchable(int type) {
			return type == WM_MOUSEMOVE || type == WM_USER_TOUCHES_MOVED;
		}
		
		public void enqueue(final int type, final long param1, final long param2) 
		{
			synchronized (this.pendingEvents) {
				
				TouchMessage newEvent = new TouchMessage(type, param1, param2);

				// A newer move replaces the latest queued move of the same kind (and pointer).
				if (isBatchable(type)) {
					// The backward scan stops at the first non-move message, so a move is never
					// merged across a down, up, begin or end. Example: [down, touches-moved id 1,
					// touches-moved id 2] plus touches-moved id 1 becomes [down, touches-moved id
					// 2, touches-moved id 1].
					for (int i = this.pendingEvents.size() - 1; i >= 0; --i) 
					{
						TouchMessage oldEvent = this.pendingEvents.get(i);
						if (!isBatchable(oldEvent.type)) {
							break;
						}
	
						boolean kill = false;
	
						if (newEvent.type == oldEvent.type) {
							
							// Any two mouse moves merge whatever their wParam, so a pan move can
							// replace a plain move. Per-pointer moves merge only when param1, the
							// pointer id, is the same.
							if (oldEvent.type == WM_MOUSEMOVE) {
								kill = true;
							}
							else if (oldEvent.type == WM_USER_TOUCHES_MOVED) {
								if (newEvent.param1 == oldEvent.param1) {
									kill = true;
								}
							}
						}
	
						if (kill) {

							this.pendingEvents.remove(i);
							break;
						}
					}
				}
					
				this.pendingEvents.add(newEvent);
				this.hasPending = true;
			}
		}		
		
		public final void onDrawFrame(GL10 gl) {

			if (!paused) {
				try {
					// The second flush delivers messages queued during the draw in the same frame
					// instead of the next. Any throwable is logged and that frame skipped, so
					// rendering continues.
					flushPending();
					if (this.engine != null) {
						this.engine.draw();
					}
					flushPending();
				} catch(Exception ex1) {
					ex1.printStackTrace();
					Log.e("error", "Renderer - error on onDrawFrame [1].");
				} catch(StackOverflowError ex2) {
					Log.e("error", "Renderer - error on onDrawFrame [2]." + ex2);
				} catch(Error ex3) {
					Log.e("error", "Renderer - error on onDrawFrame [3]." + ex3);
				} catch(Throwable ex3) {
					Log.e("error", "Renderer - error on onDrawFrame [4].");
				}				
			}
		}

		public final void onSurfaceChanged(GL10 gl, int width, int height) {

			try {
				// Passes the new surface size to the engine on every surface change.
				engine.setViewSize(width, height);
			} catch(Exception ex1) {
				ex1.printStackTrace();
				Log.e("error", "Renderer - error on onSurfaceChanged [1].");
			} catch(StackOverflowError ex2) {
				Log.e("error", "Renderer - error on onSurfaceChanged [2]." + ex2);
			} catch(Error ex3) {
				Log.e("error", "Renderer - error on onSurfaceChanged [3]." + ex3);
			} catch(Throwable ex3) {
				Log.e("error", "Renderer - error on onSurfaceChanged [4].");
			}			
		}

		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

	}

	/**
	 * The option message goes through notify, which swallows failures when there is no engine.
	 * Engine logging and this view's flag are enabled after it.
	 */
	public void showLog() {
		notify("setContentsOption", "showLog");
		if (engineAPI != null)
			engineAPI.enableLog(true);
		showLog = true;
	}

}
