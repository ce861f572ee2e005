/*
 * Runs a cigarette-smoking game on one screen. Tapping the lighter opens the microphone and starts
 * two countdown timers, and each timer tick moves a burn counter forward, swaps the cigarette
 * image and fades the lung images. The fast timer checks the recorder's peak loudness every 300 ms
 * and counts a loud enough reading as a puff, which fades the lungs three steps instead of one.
 * The slow timer moves the burn forward every 3.5 s whatever the sound. Fields consumo, currPolm
 * and valAlpha carry progress between ticks, isRunning gates every tick, and recordStop is the one
 * place a session ends and is reset.
 */
package com.zenmevik.nosmoke;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Session progress lives in instance fields that both click handlers and CountDownTimer callbacks
 * read and write. The timers are created in onCreate, so their callbacks run on the main thread
 * like the handlers, and no locking is used.
 */
public class NoSmokeAct extends Activity
{
	private static final String TAG = "TEST";
	private final static boolean IS_BREATH = true;
	/**
	 * A breath tick counts as a puff only when the peak amplitude read since the previous tick is
	 * at least this value. MediaRecorder.getMaxAmplitude reports peaks up to 32767, so the bar is
	 * a little under half of full scale.
	 */
	private final static int MAX_AMPLITUDE = 15000;
	
	// start costants
	public final static String APP_SHARE_LINK =  "https://play.google.com/store/apps/details?id=com.zenmevik.nosmoke";
	/**
	 * Store URIs opened with ACTION_VIEW. The three image buttons in onCreate use them, and
	 * GOOGLE_PLAY_MARKET is also used by the exit menu item and the back key.
	 */
	public final static String GOOGLE_PLAY_APP_VECCHI = "market://details?id=com.example.vecchi";
	public final static String GOOGLE_PLAY_APP_CARICATURE = "market://details?id=com.example.carext";
	public final static String GOOGLE_PLAY_MARKET = "market://search?q=pub:publisher.example";
	// end costants
	
    private BreathCounter breathCounter = null;
    private SmokeCounter smokeCounter = null;
    /**
     * Non-null only between a successful recordStart and the next recordStop, which is the same
     * window in which isRunning is true. BreathCounter relies on this when it reads the recorder
     * without a null check.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Four lung overlays. They stay hidden while the lighter shows and become visible when the
     * burn counter reaches 0. scurisciPolmoni fades only the first three, one after another.
     */
    private ImageView imgPolm_1 = null, imgPolm_2 = null, imgPolm_3 = null, imgPolm_4 = null;
	private ImageView imgOtherApp = null, imgCaricature = null, imgVecchi = null, imgShare = null;
    private ImageView imgSigaretta = null, btnSmoke = null;

    /**
     * valAlpha is the alpha of the lung being faded, from 255 (opaque) down to 0. currPolm names
     * that lung: 1 to 3, or 4 once all three are clear. consumo is the burn step. It starts at -2,
     * so the first tick gives -1 and the second gives 0, which hides the lighter.
     */
    private int valAlpha = 255, currPolm = 1, consumo = -2;
    /**
     * Set by the lighter tap and cleared only in recordStop. A timer tick that still arrives after
     * it is cleared cancels both timers instead of moving the game forward.
     */
    private boolean isRunning = false;
    
    /**
     * Keeps only the most recent toast. Each new message replaces the reference and does not
     * cancel the one before.
     */
    Toast toast = null;
    
    /*
     * lifecicle activity related
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls below, because they look up views
        // in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
          
        //declare click button
        imgOtherApp = findViewById(R.id.imgOtherAppID);
		imgCaricature = findViewById(R.id.imgCaricatureID);
		imgVecchi = findViewById(R.id.imgVecchiID);
		imgShare = findViewById(R.id.imgShareID);
        
        btnSmoke = findViewById(R.id.btnSmoke);
        imgPolm_1 = findViewById(R.id.imgPolm_1);
        imgPolm_2 = findViewById(R.id.imgPolm_2);
        imgPolm_3 = findViewById(R.id.imgPolm_3);
        imgPolm_4 = findViewById(R.id.imgPolm_4);
		
        imgSigaretta = findViewById(R.id.sigaretta);

        // Both timers run for 200000 ms. The breath timer ticks every 300 ms, about 666 times, and
        // the smoke timer every 3500 ms, about 57 times. The same two instances are started again
        // for each session, and each start begins a new 200 s countdown.
        breathCounter = new BreathCounter(200000, 300);
        smokeCounter = new SmokeCounter(200000, 3500);   
        
        /*
         * button start actions
         */
        imgOtherApp.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Opening another screen pauses this activity, and onPause ends any session that
				// is running.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GOOGLE_PLAY_MARKET));
						startActivity(goToMarket);
			}
		});
        
        imgCaricature.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GOOGLE_PLAY_APP_CARICATURE));
				startActivity(goToMarket);
			}
		});
        
        imgVecchi.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GOOGLE_PLAY_APP_VECCHI));
				startActivity(goToMarket);
			}
		});
        
        imgShare.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// The share sheet sends the store link as plain text. The share menu item builds
				// the same intent.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Sharing With Friends");
				i.putExtra(android.content.Intent.EXTRA_TEXT,APP_SHARE_LINK);
					     
				startActivity(Intent.createChooser(i, getString(R.string.wall_info)));
			}
		});
        
        btnSmoke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// isRunning blocks a second start while a session runs. It is set before the
				// timers start so that their ticks take the running branch. recordStart clears it
				// when the microphone cannot be opened, and then no timer starts.
				if(!isRunning)
				{
					// accendi zippo
					isRunning = true;
					zippoOn();
					// iniziamo a prendere il microfono
					recordStart();
					// avviamo i 2 timer
					if(isRunning)
					{
			        breathCounter.start();
			        smokeCounter.start();
					}
				}	
			}
		});
    }
    
    /*
     * lighter and lungs images
     */
    protected void zippoOn() 
    {
    	// change image smoke
		btnSmoke.setImageResource(R.drawable.zippo_on);
		// zippoOn shows the lit lighter and hides all four lungs. The lungs stay hidden until the
		// burn reaches step 0, when zippoHide swaps the two back.
		imgPolm_1.setVisibility(View.GONE);
		imgPolm_2.setVisibility(View.GONE);
		imgPolm_3.setVisibility(View.GONE);
		imgPolm_4.setVisibility(View.GONE);
	}
    
    /**
     * Runs once per session, when consumo reaches 0. The lungs appear with whatever alpha they
     * already have, because scurisciPolmoni has run on both earlier ticks.
     */
    protected void zippoHide() 
    { 
    	// change image smoke
		btnSmoke.setVisibility(View.GONE);
		imgPolm_1.setVisibility(View.VISIBLE);
		imgPolm_2.setVisibility(View.VISIBLE);
		imgPolm_3.setVisibility(View.VISIBLE);
		imgPolm_4.setVisibility(View.VISIBLE);
	}
    
    /**
     * Puts back every field and view that fumaSigaretta changes: the lighter is visible and unlit,
     * the cigarette shows its first frame, and the lungs are hidden with lungs 1 to 3 opaque. The
     * alpha of imgPolm_4 is left alone because nothing changes it.
     */
    protected void resetPolmoni() 
    {
    	Log.d(TAG, "resetPolmoni");
    	valAlpha = 255;
		currPolm = 1;
		consumo = -2; // siamo a zero sigaretta
		// change image smoke
		btnSmoke.setVisibility(View.VISIBLE);
		btnSmoke.setImageResource(R.drawable.zippo_off);
		imgSigaretta.setImageResource(R.drawable.sig_01);
		imgPolm_1.setVisibility(View.GONE);
		imgPolm_2.setVisibility(View.GONE);
		imgPolm_3.setVisibility(View.GONE);
		imgPolm_4.setVisibility(View.GONE);
		imgPolm_1.setAlpha(255);
		imgPolm_2.setAlpha(255);
		imgPolm_3.setAlpha(255);
    }

    /**
     * Fades one lung by 5 alpha units per call, then hands over to the next. From 255, calls 1 to
     * 50 leave 250 down to 5, and call 51 reaches 0, clears that lung and moves on at 255. Each of
     * lungs 1 to 3 therefore takes 51 calls and all three take 153. When currPolm is 4 no case
     * matches and a call does nothing.
     */
    protected void scurisciPolmoni() 
    {
    	switch(currPolm)
		{
			case 1:
				valAlpha -= 5;
				// The > 0 test sends exactly 0 to the else branch, so a lung is handed on in the
				// same call that makes it fully transparent.
				if(valAlpha > 0)
					imgPolm_1.setAlpha(valAlpha);
				else
				{
					imgPolm_1.setAlpha(0);
					currPolm = 2; // andiamo al successivo
					// All lungs share valAlpha, so it must go back to 255 here for the next lung
					// to start opaque.
					valAlpha = 255;
				}	
				
				break;
			case 2:
				valAlpha -= 5;
				if(valAlpha > 0)
					imgPolm_2.setAlpha(valAlpha);
				else
				{
					imgPolm_2.setAlpha(0);
					currPolm = 3; // andiamo al successivo
					valAlpha = 255;
				}	
				
				break;
			case 3:
				valAlpha -= 5;
				if(valAlpha > 0)
					imgPolm_3.setAlpha(valAlpha);
				else
				{
					imgPolm_3.setAlpha(0);
					currPolm = 4; // andiamo al successivo
					valAlpha = 255;
				}	
				
				break;
		}
	}

	/**
	 * Moves the session forward one step: it fades the lungs once, increments consumo and shows
	 * the matching cigarette frame. A puff (isBreath true) fades the lungs two more times at the
	 * end, so it costs three fade steps but the same single burn step as a smoke tick. Both
	 * branches of each case pick the same frame.
	 */
	protected void fumaSigaretta(boolean isBreath) 
	{
		// Fading happens before the step check, so even the call that ends the session fades once.
		// resetPolmoni then restores the alpha.
		scurisciPolmoni();
		
		consumo ++;
				
		// consumo only grows within a session, so each case below runs at most once before
		// recordStop sets it back to -2.
		switch(consumo)
		{
			case -2:
				if(isBreath) 
					imgSigaretta.setImageResource(R.drawable.sig_01);
				else
					imgSigaretta.setImageResource(R.drawable.sig_01);
				break;
			case -1:
				if(isBreath) 
					imgSigaretta.setImageResource(R.drawable.sig_01);
				else
					imgSigaretta.setImageResource(R.drawable.sig_01);
				break;
			// Step 0 is the second call of a session. This is where the lighter gives way to the
			// lungs.
			case 0:
				if(isBreath) 
					imgSigaretta.setImageResource(R.drawable.sig_01);
				else
					imgSigaretta.setImageResource(R.drawable.sig_01);
				// change image smoke
				zippoHide();
				break;
			case 1:
				if(isBreath) 
					imgSigaretta.setImageResource(R.drawable.sig_01);
				else
					imgSigaretta.setImageResource(R.drawable.sig_01);
				break;
			// From step 2 on, the frame number equals consumo, up to sig_89 at step 89.
			case 2:
				if(isBreath) 
					imgSigaretta.setImageResource(R.drawable.sig_02);
				else
					imgSigaretta.setImageResource(R.drawable.sig_02);
				break;
			case 3:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_03);
				else
					imgSigaretta.setImageResource(R.drawable.sig_03);
				break;
			case 4:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_04);
				else
					imgSigaretta.setImageResource(R.drawable.sig_04);
				break;
			case 5:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_05);
				else
					imgSigaretta.setImageResource(R.drawable.sig_05);
				break;
			case 6:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_06);
				else
					imgSigaretta.setImageResource(R.drawable.sig_06);
				break;
			case 7:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_07);
				else
					imgSigaretta.setImageResource(R.drawable.sig_07);
				break;
			case 8:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_08);
				else
					imgSigaretta.setImageResource(R.drawable.sig_08);
				break;
			case 9:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_09);
				else
					imgSigaretta.setImageResource(R.drawable.sig_09);
				break;
			case 10:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_10);
				else
					imgSigaretta.setImageResource(R.drawable.sig_10);
				break;
			case 11:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_11);
				else
					imgSigaretta.setImageResource(R.drawable.sig_11);
				break;
			case 12:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_12);
				else
					imgSigaretta.setImageResource(R.drawable.sig_12);
				break;
			case 13:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_13);
				else
					imgSigaretta.setImageResource(R.drawable.sig_13);
				break;
			case 14:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_14);
				else
					imgSigaretta.setImageResource(R.drawable.sig_14);
				break;
			case 15:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_15);
				else
					imgSigaretta.setImageResource(R.drawable.sig_15);
				break;
			case 16:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_16);
				else
					imgSigaretta.setImageResource(R.drawable.sig_16);
				break;
			case 17:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_17);
				else
					imgSigaretta.setImageResource(R.drawable.sig_17);
				break;
			case 18:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_18);
				else
					imgSigaretta.setImageResource(R.drawable.sig_18);
				break;
			case 19:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_19);
				else
					imgSigaretta.setImageResource(R.drawable.sig_19);
				break;
			case 20:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_20);
				else
					imgSigaretta.setImageResource(R.drawable.sig_20);
				break;
			case 21:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_21);
				else
					imgSigaretta.setImageResource(R.drawable.sig_21);
				break;
			case 22:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_22);
				else
					imgSigaretta.setImageResource(R.drawable.sig_22);
				break;
			case 23:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_23);
				else
					imgSigaretta.setImageResource(R.drawable.sig_23);
				break;
			case 24:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_24);
				else
					imgSigaretta.setImageResource(R.drawable.sig_24);
				break;
			case 25:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_25);
				else
					imgSigaretta.setImageResource(R.drawable.sig_25);
				break;
			case 26:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_26);
				else
					imgSigaretta.setImageResource(R.drawable.sig_26);
				break;
			case 27:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_27);
				else
					imgSigaretta.setImageResource(R.drawable.sig_27);
				break;
			case 28:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_28);
				else
					imgSigaretta.setImageResource(R.drawable.sig_28);
				break;
			case 29:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_29);
				else
					imgSigaretta.setImageResource(R.drawable.sig_29);
				break;
			case 30:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_30);
				else
					imgSigaretta.setImageResource(R.drawable.sig_30);
				break;
			case 31:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_31);
				else
					imgSigaretta.setImageResource(R.drawable.sig_31);
				break;
			case 32:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_32);
				else
					imgSigaretta.setImageResource(R.drawable.sig_32);
				break;
			case 33:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_33);
				else
					imgSigaretta.setImageResource(R.drawable.sig_33);
				break;
			case 34:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_34);
				else
					imgSigaretta.setImageResource(R.drawable.sig_34);
				break;
			case 35:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_35);
				else
					imgSigaretta.setImageResource(R.drawable.sig_35);
				break;
			case 36:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_36);
				else
					imgSigaretta.setImageResource(R.drawable.sig_36);
				break;
			case 37:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_37);
				else
					imgSigaretta.setImageResource(R.drawable.sig_37);
				break;
			case 38:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_38);
				else
					imgSigaretta.setImageResource(R.drawable.sig_38);
				break;
			case 39:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_39);
				else
					imgSigaretta.setImageResource(R.drawable.sig_39);
				break;
			case 40:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_40);
				else
					imgSigaretta.setImageResource(R.drawable.sig_40);
				break;
			case 41:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_41);
				else
					imgSigaretta.setImageResource(R.drawable.sig_41);
				break;
			case 42:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_42);
				else
					imgSigaretta.setImageResource(R.drawable.sig_42);
				break;
			case 43:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_43);
				else
					imgSigaretta.setImageResource(R.drawable.sig_43);
				break;
			case 44:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_44);
				else
					imgSigaretta.setImageResource(R.drawable.sig_44);
				break;
			case 45:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_45);
				else
					imgSigaretta.setImageResource(R.drawable.sig_45);
				break;
			case 46:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_46);
				else
					imgSigaretta.setImageResource(R.drawable.sig_46);
				break;
			case 47:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_47);
				else
					imgSigaretta.setImageResource(R.drawable.sig_47);
				break;
			case 48:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_48);
				else
					imgSigaretta.setImageResource(R.drawable.sig_48);
				break;
			case 49:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_49);
				else
					imgSigaretta.setImageResource(R.drawable.sig_49);
				break;
			case 50:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_50);
				else
					imgSigaretta.setImageResource(R.drawable.sig_50);
				break;
			case 51:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_51);
				else
					imgSigaretta.setImageResource(R.drawable.sig_51);
				break;
			case 52:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_52);
				else
					imgSigaretta.setImageResource(R.drawable.sig_52);
				break;
			case 53:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_53);
				else
					imgSigaretta.setImageResource(R.drawable.sig_53);
				break;
			case 54:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_54);
				else
					imgSigaretta.setImageResource(R.drawable.sig_54);
				break;
			case 55:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_55);
				else
					imgSigaretta.setImageResource(R.drawable.sig_55);
				break;
			case 56:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_56);
				else
					imgSigaretta.setImageResource(R.drawable.sig_56);
				break;
			case 57:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_57);
				else
					imgSigaretta.setImageResource(R.drawable.sig_57);
				break;
			case 58:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_58);
				else
					imgSigaretta.setImageResource(R.drawable.sig_58);
				break;
			case 59:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_59);
				else
					imgSigaretta.setImageResource(R.drawable.sig_59);
				break;
			case 60:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_60);
				else
					imgSigaretta.setImageResource(R.drawable.sig_60);
				break;
			case 61:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_61);
				else
					imgSigaretta.setImageResource(R.drawable.sig_61);
				break;
			case 62:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_62);
				else
					imgSigaretta.setImageResource(R.drawable.sig_62);
				break;
			case 63:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_63);
				else
					imgSigaretta.setImageResource(R.drawable.sig_63);
				break;
			case 64:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_64);
				else
					imgSigaretta.setImageResource(R.drawable.sig_64);
				break;
			case 65:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_65);
				else
					imgSigaretta.setImageResource(R.drawable.sig_65);
				break;
			case 66:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_66);
				else
					imgSigaretta.setImageResource(R.drawable.sig_66);
				break;
			case 67:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_67);
				else
					imgSigaretta.setImageResource(R.drawable.sig_67);
				break;
			case 68:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_68);
				else
					imgSigaretta.setImageResource(R.drawable.sig_68);
				break;
			case 69:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_69);
				else
					imgSigaretta.setImageResource(R.drawable.sig_69);
				break;
			case 70:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_70);
				else
					imgSigaretta.setImageResource(R.drawable.sig_70);
				break;
			case 71:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_71);
				else
					imgSigaretta.setImageResource(R.drawable.sig_71);
				break;
			case 72:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_72);
				else
					imgSigaretta.setImageResource(R.drawable.sig_72);
				break;
			case 73:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_73);
				else
					imgSigaretta.setImageResource(R.drawable.sig_73);
				break;
			case 74:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_74);
				else
					imgSigaretta.setImageResource(R.drawable.sig_74);
				break;
			case 75:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_75);
				else
					imgSigaretta.setImageResource(R.drawable.sig_75);
				break;
			case 76:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_76);
				else
					imgSigaretta.setImageResource(R.drawable.sig_76);
				break;
			case 77:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_77);
				else
					imgSigaretta.setImageResource(R.drawable.sig_77);
				break;
			case 78:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_78);
				else
					imgSigaretta.setImageResource(R.drawable.sig_78);
				break;
			case 79:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_79);
				else
					imgSigaretta.setImageResource(R.drawable.sig_79);
				break;
			case 80:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_80);
				else
					imgSigaretta.setImageResource(R.drawable.sig_80);
				break;
			case 81:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_81);
				else
					imgSigaretta.setImageResource(R.drawable.sig_81);
				break;
			case 82:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_82);
				else
					imgSigaretta.setImageResource(R.drawable.sig_82);
				break;
			case 83:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_83);
				else
					imgSigaretta.setImageResource(R.drawable.sig_83);
				break;
			case 84:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_84);
				else
					imgSigaretta.setImageResource(R.drawable.sig_84);
				break;
			case 85:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_85);
				else
					imgSigaretta.setImageResource(R.drawable.sig_85);
				break;
			case 86:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_86);
				else
					imgSigaretta.setImageResource(R.drawable.sig_86);
				break;
			case 87:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_87);
				else
					imgSigaretta.setImageResource(R.drawable.sig_87);
				break;
			case 88:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_88);
				else
					imgSigaretta.setImageResource(R.drawable.sig_88);
				break;
			case 89:
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_89);
				else
					imgSigaretta.setImageResource(R.drawable.sig_89);
				break;
			// Reached when consumo becomes 90, which is the 92nd call after a reset and the call
			// after frame 89. recordStop clears isRunning, which skips the extra breath fades
			// below and turns away any later timer tick.
			default:
				toast = Toast.makeText(NoSmokeAct.this, R.string.text_4, Toast.LENGTH_LONG);
				toast.show();
				// stop first, the finished cigarette stays on screen after the reset
				recordStop();
				if(isBreath)
					imgSigaretta.setImageResource(R.drawable.sig_89);
				else
					imgSigaretta.setImageResource(R.drawable.sig_89);
				break;
		}
		
		// not after the last step: recordStop has already reset the lungs
		if(isBreath && isRunning)
		{
			// a breath darkens the lungs faster
			scurisciPolmoni();
			scurisciPolmoni();
		}
	}
	
	/**
	 * Opens the microphone only to measure loudness. Output goes to /dev/null, so nothing is
	 * stored. The setters follow the order MediaRecorder requires: source, format, encoder, then
	 * file. prepare must come before start. A failure is printed to the log, the recorder is
	 * released and the session ends through recordStop.
	 */
	public void recordStart()  
	{
		Log.d(TAG, "recordStart");
		
	    try 
	    {
	    	// The toast is shown before the recorder is built, so it appears even when opening
	    	// fails.
	    	toast = Toast.makeText(NoSmokeAct.this, R.string.text_2, Toast.LENGTH_LONG);
			toast.show();
			
			mRecorder = new MediaRecorder(); 
	        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        // One channel is enough, because only the peak level is ever read.
	        mRecorder.setAudioChannels(1); 
	        mRecorder.setOutputFile("/dev/null");

	        mRecorder.prepare();
	        mRecorder.start();   
	            
	    } catch (IllegalStateException | IOException e) 
	      {
	        e.printStackTrace();
	        // The recorder is released and nulled before recordStop runs. recordStop calls stop on
	        // any non-null recorder, and stop on a recorder that never started throws
	        // IllegalStateException.
	        mRecorder.release();
	        mRecorder = null;
	        // recordStop also undoes zippoOn, so the lighter goes back to its unlit image.
	        recordStop();
	      }
	}
	 
	/**
	 * Ends a session and is safe to call again: cancelling idle timers does nothing, the reset
	 * gives the same state each time, and the recorder block is skipped once mRecorder is null.
	 * This matters because the exit menu item, the store links and the back key all lead to
	 * onPause, so it can run twice in a row.
	 */
	public void recordStop()  
	{
		Log.d(TAG, "recordStop");
		
		// blocchiamo entrambi i timer
		breathCounter.cancel();
		// Both timers are cancelled before isRunning is cleared and before the recorder is
		// released. All of this runs on the main thread, so no tick can read mRecorder after it
		// becomes null.
		smokeCounter.cancel();
		
		// resettiamo i polmoni
		resetPolmoni();
		
		// quando fermo posso riiniziare da capo
		isRunning = false;

		if (mRecorder != null) 
		{       
	         mRecorder.stop();
	         mRecorder.release();
	         mRecorder = null;
		}
	}
	
	@Override
	/*
	 * On Menu Command
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The item id selects the branch in onOptionsItemSelected. Id 0 stops the session, id 1
		// exits and id 2 shares.
		menu.add(0, 0, 0, "").setIcon(R.drawable.icon);
		menu.add(0, 1, 0, "").setIcon(R.drawable.exit); // exit
		menu.add(0, 2, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share); // share
			
		// Returning true lets the menu be shown.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Only ends the session. Tapping the lighter again starts a new one from step -2.
			case 0:
			{
				recordStop();
				break;
			}
			
			case 1: 
			{
				// The microphone is freed before the store opens. The onPause that follows calls
				// recordStop again, which does nothing more.
				recordStop();
				
				// andiamo su alltri market dal produttore
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GOOGLE_PLAY_MARKET));
				startActivity(goToMarket);
				break;
			}
			
			// Sharing does not end the session directly. The chooser covers this activity, and
			// onPause then ends it.
			case 2:
			{
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Sharing With Friends");
				i.putExtra(android.content.Intent.EXTRA_TEXT,APP_SHARE_LINK);
					     
				startActivity(Intent.createChooser(i, getString(R.string.wall_info)));
					
				break;
			}
		}
		
		// true is returned for every id, including any not matched above, so the selection is
		// always reported as handled.
		return true;
	}
	
	/**
	 * Ends the session whenever the activity leaves the foreground, so the recorder and timers are
	 * stopped while it is not visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "on onPause");
		// stop the user's responce
		recordStop();
	}
	
	@Override
	/*
	 * Back BUTTON
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back opens the store search and then finishes the activity. onPause ends any running
	    // session on the way out.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// andiamo su altri market dal produttore e chiudiamo
	    	Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GOOGLE_PLAY_MARKET));
	    	startActivity(goToMarket);
	    	finish();
	    }

	    // false is returned for every key, the back key included, so no key press is reported as
	    // handled.
	    return false;
	}

	/*
	 * I 2 Timers
	 */
    public class BreathCounter extends CountDownTimer 
    {
	    public BreathCounter(long millisInFuture, long countDownInterval) 
	    {
	        super(millisInFuture, countDownInterval);
	    }
	 
	    /**
	     * Expiry after 200 s only logs. It neither calls recordStop nor changes isRunning.
	     */
	    @Override
	    public void onFinish() 
	    {
	    	Log.d(TAG, "onFinishBreath");
	    }

	    /**
	     * Runs every 300 ms. getMaxAmplitude returns the peak since the previous call, so each
	     * reading covers about one tick. For example, a reading of 16000 passes the 15000 bar and
	     * counts as one puff, while 14999 does nothing this tick.
	     */
	    @Override
	    public void onTick(long millisUntilFinished) 
	    {
	    	// The recorder is read only inside this branch, where isRunning guarantees mRecorder
	    	// is non-null.
	    	if(isRunning)
	    	{
	    		// rileviamo il volume dal microfono per pigliare l'alito
	    		int volume = mRecorder.getMaxAmplitude(); 
	    		Log.d(TAG, "volume:" + volume);
	    		// we use this value to detect the user's breathing or whistle
	    		if(volume >= MAX_AMPLITUDE)
	    		{ 	    		
	    			Log.d(TAG, "TIRO SIGARETTA");
	    			fumaSigaretta(true);
	    		}
	    	}
	    	else
	    	{
	    		// blocchiamo entrambi i timer
	    		breathCounter.cancel();
	    		smokeCounter.cancel();
	    	}	    		
	    }
	}
	    
	/**
	 * Moves the burn forward one step every 3500 ms whatever the sound, so a session keeps
	 * progressing even without puffs.
	 */
	public class SmokeCounter extends CountDownTimer 
	{
		public SmokeCounter(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}
		 
		@Override
		public void onFinish() 
		{
	    	Log.d(TAG, "onFinishSmoke");
		}
				
		@Override
	    public void onTick(long millisUntilFinished) 
	    {
	    	if(isRunning)
	    	{
	    		// With isBreath false the lungs fade once per tick, with no extra fades after the
	    		// frame change.
	    		fumaSigaretta(false);
	    	}	
	    	else
	    	{
	    		// blocchiamo entrambi i timer
	    		breathCounter.cancel();
	    		smokeCounter.cancel();
	    	}
	    }
	}
		
}
