/*
 * Shows the app guide as swipeable pages: five fragment classes are created in a fixed order and
 * handed to the package's PagerAdapter, which backs the ViewPager in the guidaapp layout. The home
 * button closes the screen.
 */
package com.pelvitec.carserverapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Vector;

public class GuidaApp extends SherlockFragmentActivity {

	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	/**
	 * The order of this list is the page order; onCreate fills it before it is given to the
	 * adapter.
	 */
	List<Fragment> fragments = new Vector<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidaapp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Fragment.instantiate creates each page by class name using its no-argument constructor.
		fragments.add(Fragment.instantiate(this,
				GuidaAppPage1.class.getName()));
		fragments.add(Fragment.instantiate(this,
				GuidaAppPage2.class.getName()));
		fragments.add(Fragment.instantiate(this,
				GuidaAppPage3.class.getName()));
		fragments.add(Fragment.instantiate(this,
				GuidaAppPage4.class.getName()));
		fragments.add(Fragment.instantiate(this,
				GuidaAppPage5.class.getName()));
		
		this.mPagerAdapter  = new com.pelvitec.carserverapp.PagerAdapter(
				super.getSupportFragmentManager(), fragments);
		this.mPager = (ViewPager) super.findViewById(R.id.pager);
		this.mPager.setAdapter(this.mPagerAdapter);
	}
	
	public void onPage1(String s){
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // finish() just returns to whatever activity lies below in the back stack.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	
}
