/*
 * Shows a full-screen transparent dialog that plays a stamp animation and a sound centred on a
 * given screen point. Callers construct it with the point, call startStampEffect, and later call
 * endStampEffect with a listener. startStampEffect calls show() first, which runs onCreate to
 * build the views and animations before they are used. onCreate converts the passed Point in place
 * from screen coordinates to an offset from the screen centre. endStampEffect plays the exit
 * animations, dismisses the dialog, and then notifies the listener; the sound player is static and
 * shared by every dialog.
 */
package com.nortadex.echosdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class StampEffectDialog extends Dialog{

	private Context context;
	
	/**
	 * The same object the caller passed in; onCreate overwrites its coordinates with offsets from
	 * the screen centre.
	 */
	private Point centerPoint;

	ImageView motionView1;

	ImageView motionView2;

	ImageView motionView3;

	ImageView motionView4;

	private ImageView stampView;

	private AnimationSet entryAnim1 = null;
	private AnimationSet entryAnim2 = null;
	private AnimationSet entryAnim3 = null;
	private AnimationSet entryAnim4 = null;

	private RotateAnimation spinAnim1 = null;
	private RotateAnimation spinAnim2 = null;
	private RotateAnimation spinAnim3 = null;

	private AnimationSet pulseAnim 		= null;

	private AnimationSet exitAnim1 = null;
	private AnimationSet exitAnim2 = null;
	private AnimationSet exitAnim3 = null;
	private AnimationSet exitAnim4 = null;

	/**
	 * Set when startStampEffect begins; endStampEffect compares against it so the entry effect
	 * stays visible for a while.
	 */
	private long startTime 	= 0;

	StampEffectListener listener = null;

	/**
	 * Static, so it is created and prepared once per process; later dialogs reuse it and only call
	 * start again.
	 */
	private static MediaPlayer soundPlayer = null;
	
	public StampEffectDialog(Context context, Point point) {
		super(context);
		this.context = context;
		this.centerPoint = point;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = 0.8f;

		this.getWindow().setAttributes(wmlp);

		// A transparent background lets only the animation views show over the host screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setCanceledOnTouchOutside(false);

		FrameLayout rootLayout = new FrameLayout(context);
		setContentView(rootLayout);

        // With a full-screen window, Gravity.CENTER in the layout lines up with the display
        // centre, which the offset below depends on.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		
		// Views are centred by gravity and pushed away by their margins, so the point becomes an
		// offset from the centre. For example, x 700 on a 1080-pixel-wide display becomes 700 -
		// 540 = 160.
		centerPoint.setX( centerPoint.getX() - SupportCompatibilityUtil.getWidth(display)/2 );
		centerPoint.setY( centerPoint.getY() - SupportCompatibilityUtil.getHeight(display)/2 );		
    	
		// All five views sit at the same spot; the stamp view is added last and is therefore drawn
		// on top of the four 175dp rings.
		motionView1 = createMotionView(context, rootLayout, "stamp_motion01", dpToPx(175));

		motionView2 = createMotionView(context, rootLayout, "stamp_motion02", dpToPx(175));

		motionView3 = createMotionView(context, rootLayout, "stamp_motion03", dpToPx(175));

		motionView4 = createMotionView(context, rootLayout, "stamp_motion04", dpToPx(175));
		
		stampView = createMotionView(context, rootLayout, "stamp_motion05", dpToPx(230));
		
		// Plays on the stamp view after the entry phase: it scales from 0 to 1.2 about its centre
		// while fading out, each cycle lasts 1000 ms, and it repeats without end.
		pulseAnim = new AnimationSet(true);
		pulseAnim.setDuration(1000);
		ScaleAnimation scale = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setRepeatCount(Animation.INFINITE);
		scale.setRepeatMode(Animation.RESTART);
		pulseAnim.addAnimation(scale);
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setRepeatCount(Animation.INFINITE);
		fadeOut.setRepeatMode(Animation.RESTART);
		pulseAnim.addAnimation(fadeOut);

		entryAnim1 = createEntryAnimation();
		entryAnim2 = createEntryAnimation();
		entryAnim3 = createEntryAnimation();
		entryAnim4 = createEntryAnimation();

		// The first ring turns clockwise once every 10 s, the second counter-clockwise every 1 s,
		// and the third clockwise every 1 s; the fourth ring gets no spin.
		spinAnim1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnim1.setDuration(10000);
		spinAnim1.setRepeatCount(Animation.INFINITE);

		spinAnim2 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnim2.setDuration(1000);
		spinAnim2.setRepeatCount(Animation.INFINITE);

		spinAnim3 = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnim3.setDuration(1000);
		spinAnim3.setRepeatCount(Animation.INFINITE);

		exitAnim1 = createExitAnimation();
		exitAnim2 = createExitAnimation();
		exitAnim3 = createExitAnimation();
		exitAnim4 = createExitAnimation();		
	}

	private int dpToPx(float dp) {
		// densityDpi/160 gives the pixels per dp, and the cast truncates the result. For example,
		// 175 dp at 480 dpi gives 175 × 3 = 525 px.
		float px = dp * (context.getResources().getDisplayMetrics().densityDpi/160f);
		return (int) px;
	}
	
    private ImageView createMotionView(Context context, FrameLayout layout, String imageName, int viewSize) {
    	ImageView motionView = new ImageView(context);

    	// The image is looked up by name for this app's package through EchossManager.
    	EchossManager.loadImage(context.getPackageName(),motionView, imageName);
    	
    	FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(viewSize, viewSize);
    	p.gravity = Gravity.CENTER;
    	p.leftMargin = (int)centerPoint.getX();
    	p.topMargin = (int)centerPoint.getY();
    	motionView.setScaleType(ImageView.ScaleType.FIT_XY);
    	layout.addView(motionView, p);

    	return motionView;
    }

	public void startStampEffect() {
        show();

        // The player is created only on the first call in the process; later calls skip straight
        // to starting it.
        if(soundPlayer == null)
        {
	        try {
		    	soundPlayer 					= new MediaPlayer();
		    	
		        ClassLoader loader = StampEffectDialog.class.getClassLoader();
		        // The sound ships as a classpath resource and is copied to a file once, because
		        // the player is given a file descriptor rather than a stream.
		        InputStream in = loader.getResourceAsStream("stamp_sound.mp3");
		        
		        File stampSound = new File(context.getFilesDir()+"stamp_sound.mp3");
		        if(!stampSound.exists())
		        {
		        	EchossLog.d("StampView", "File Not Exist");
		        	OutputStream out = new FileOutputStream(stampSound);
		        	byte[] buf = new byte[1024];
		        	int len;
		        	// The copy runs in 1024-byte chunks until read returns -1 at the end of the
		        	// stream.
		        	while( (len = in.read(buf)) > 0 ){
		        		out.write(buf, 0, len);
		        	}
		        	out.close();
		        }
		        in.close();
		        
		        FileInputStream fis = new FileInputStream(stampSound);
		        soundPlayer.setDataSource(fis.getFD());
		        fis.close();
		        soundPlayer.prepare();
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        soundPlayer.setLooping(false);
    	soundPlayer.start();
    	
		startTime = Calendar.getInstance().getTimeInMillis();
		// Only entryAnim1 carries the listener. All four entry animations start together with the
		// same 300 ms duration, so its end marks the end of the whole entry phase.
		entryAnim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				stampView.setVisibility(View.VISIBLE);

				motionView1.startAnimation(spinAnim1);

				motionView2.startAnimation(spinAnim2);

				motionView3.startAnimation(spinAnim3);

				stampView.startAnimation(pulseAnim);
			}
		});

    	motionView1.startAnimation(entryAnim1);

    	motionView2.startAnimation(entryAnim2);

    	motionView3.startAnimation(entryAnim3);

    	motionView4.startAnimation(entryAnim4);

    	// The stamp stays hidden while the rings fly in and is revealed in the listener above.
    	stampView.setVisibility(View.INVISIBLE);
    }

    public void endStampEffect(StampEffectListener listener) {
    	
    	this.listener = listener;
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();

        // The Handler binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the main thread.
        Handler handler = new Handler();
        // If more than 1000 ms have passed since the start, the exit runs at once; otherwise it
        // waits a flat 1000 ms. For example, ending 400 ms after the start gives a total of 1400
        // ms.
        handler.postDelayed(new Runnable() 
        {
            public void run() 
            {
            	stampView.setVisibility(View.GONE);

            	// Only exitAnim1 is listened to, because all four exits share the same 200 ms
            	// duration and start together.
            	exitAnim1.setAnimationListener(new Animation.AnimationListener() {

        			@Override
        			public void onAnimationStart(Animation animation) {
        			}

        			@Override
        			public void onAnimationRepeat(Animation animation) {
        			}

        			@Override
        			public void onAnimationEnd(Animation animation) {

        				motionView1.setVisibility(View.GONE);

        				motionView2.setVisibility(View.GONE);

        				motionView3.setVisibility(View.GONE);

        				motionView4.setVisibility(View.GONE);

        				// The dialog is dismissed before the listener is notified, so the callback
        				// sees it already closed.
        				StampEffectDialog.this.dismiss();

        				if(StampEffectDialog.this.listener != null)
        					StampEffectDialog.this.listener.dismissStampEffectDialog();

        			}
        		});

        		motionView1.startAnimation(exitAnim1);

        		motionView2.startAnimation(exitAnim2);

        		motionView3.startAnimation(exitAnim3);

        		motionView4.startAnimation(exitAnim4);
            }
        }, (endTime - startTime) > 1000 ? 0 : 1000);
    }

    /**
     * Each ring shrinks from three times its size to normal about its centre while fading in, over
     * 300 ms.
     */
    private static AnimationSet createEntryAnimation(){

    	AnimationSet anim = new AnimationSet(true);
    	anim.setDuration(300);
    	anim.setRepeatCount(0);

    	ScaleAnimation scale = new ScaleAnimation(3f, 1f, 3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	anim.addAnimation(scale);

    	AlphaAnimation fade = new AlphaAnimation(0f, 1f);
    	anim.addAnimation(fade);

    	return anim;
    }

    /**
     * Each ring shrinks to nothing about its centre while fading out, over 200 ms.
     */
    private static AnimationSet createExitAnimation(){

    	AnimationSet anim = new AnimationSet(true);
    	anim.setDuration(200);

    	ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	anim.addAnimation(scale);

    	AlphaAnimation fade = new AlphaAnimation(1f, 0f);
    	anim.addAnimation(fade);

    	return anim;
    }

    /**
     * Called after the exit animation finishes and the dialog has been dismissed.
     */
    public interface StampEffectListener{
    	public void dismissStampEffectDialog();
    }
}
