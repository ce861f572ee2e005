package com.zenmevik.nosmoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Splash screen; the first touch on its root layout opens NoSmokeAct and closes this one.
 */
public class StartApplication extends Activity implements View.OnTouchListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  

        setContentView(R.layout.splash);  //carico splash
        
        LinearLayout ll = findViewById(R.id.splashId);  //carico la root della View

        ll.setKeepScreenOn(true); //screen ON
        ll.setOnTouchListener(this);
        
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	
		int action = event.getAction();
        
        // Only the press starts the next screen, so move and release events do nothing.
        if ( action == MotionEvent.ACTION_DOWN )
        {
	        //pass to the next activity
	        Intent i = new Intent(StartApplication.this, NoSmokeAct.class);
	        
	        finish(); //finisco questa attività
	        
	        startActivityForResult(i, 100);//avviamo la nuova attività
        }
        
        // Every touch event is consumed here.
        return true;
	}
	
}
