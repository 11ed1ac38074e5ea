/*
 * Base class for server fetches run as an AsyncTask; execute() starts it without parameters.
 */
package com.talvatra.einsteindesktop.comm;

import android.os.AsyncTask;

import com.talvatra.einsteindesktop.ServerErrorsEnum;

/**
 * fetch information from the server.
 */
public abstract class BackgroundFetcher extends AsyncTask<Void, Void, ServerErrorsEnum>  {

  public void execute(){
    super.execute();
  }
}
