/*
 * Fragment activity on the Sherlock base class that only shows the main layout when created.
 */
package com.dalbebex.core;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class VvmFragmentActivity extends SherlockFragmentActivity {

	public static final String LOGTAG = "CoreFragmentActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
