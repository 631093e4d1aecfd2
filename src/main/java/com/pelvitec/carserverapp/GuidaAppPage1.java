package com.pelvitec.carserverapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * First guide page, showing the static guidaapp1 layout.
 */
public class GuidaAppPage1 extends Fragment {
	public String ptext = "..PAGE 1..";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			// Without a containing frame the view would never be
			// displayed, so no view hierarchy is created.
			return null;
		}
		// The layout root must be a ScrollView, or this cast fails.
		ScrollView scroller = (ScrollView) inflater.inflate(
				R.layout.guidaapp1, container, false);

		return scroller;
	}
}
