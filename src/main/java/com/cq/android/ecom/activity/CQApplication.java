package com.cq.android.ecom.activity;

import android.app.Application;

/**
 * The app's Application, named in the manifest.
 */
public class CQApplication extends Application {
}
