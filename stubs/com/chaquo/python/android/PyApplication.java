// Stand-in for Chaquopy's application class: an Application that starts Python when it is created.
package com.chaquo.python.android;

import android.app.Application;

import com.chaquo.python.Python;

public class PyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Python.start();
    }
}
