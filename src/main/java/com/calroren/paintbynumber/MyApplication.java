package com.calroren.paintbynumber;

import androidx.multidex.MultiDexApplication;

/**
 * Extends MultiDexApplication so multidex support is set up before the application loads its
 * classes.
 */
public class MyApplication extends MultiDexApplication {

} //end of class MyApplication
