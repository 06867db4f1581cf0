package com.belrarix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

public class SafetyCancel extends Activity{

  @Override
  public void onResume() 
  {
    super.onResume();
    
    Log.d("RapidMobile-SafetyCancel", "SafetyCancel onResume()");
    
    // cancel the safety alarm in the background
    
    final SafetyCancel context = this;
    
    // The alarm is cancelled off the main thread. Main is started straight away, without waiting
    // for the cancel to finish.
    new AsyncTask<Object,Object,Object>()
    {
      @Override
      protected Object doInBackground(Object... params)
      {
      
      SafetyService.cancelAlarm(context);
        
        return null;
      }
    
    }.execute();
    
    startActivity(new Intent(this, Main.class));

    // done: back from Main doesn't come here to cancel again
    finish();
  }
  
}
