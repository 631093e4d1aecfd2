/*
 * Full-screen viewer that pages through image files listed in the launching intent, opening on the
 * path it was given. It lets the user delete the shown file unless that file's name is among the
 * names sent in the intent. onCreate reads the intent extras and builds the pager with an
 * ImagePagerAdapter over the path array. It then wires a page listener that updates the delete
 * button, and the delete and back buttons. The adapter decodes each page's file scaled down to the
 * screen and turned upright. It recycles that bitmap when the pager destroys the page. A delete
 * removes the file and the array entry, then closes the activity.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SinistriImageFull extends Activity {

	ImagePagerAdapter adapter;
	/**
	 * Absolute file paths, in page order; the page count is the length of the array from the
	 * intent, not numImg.
	 */
	String[] mImagess = new String[1];
	/**
	 * Bare file names (no directory) of images already sent; the current page's name is looked up
	 * here to decide whether the delete button is shown.
	 */
	String[] imgFromWS = new String[1];
	/**
	 * When this stays 0, the delete button keeps its layout visibility on every page.
	 */
	int numImgWS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// Remove title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar 
		setContentView(R.layout.sinistri_image_full);
		
		final ImageView btn = (ImageView)findViewById(R.id.sxWizardImgFull_btnCancella);
		Intent intent = getIntent();
		String pkg = getPackageName();
		// Path of the image to open first; it must equal one entry of the path array exactly to be
		// found.
		String phat = intent.getStringExtra(pkg + ".immagineFull");
		final int numImg = intent.getIntExtra(pkg + ".pippo", 0);
		mImagess = new String[numImg];
		mImagess = intent.getStringArrayExtra(pkg + ".immaginiTot");
		
		numImgWS = intent.getIntExtra(pkg + ".FromWSLenght", 0);
		
		if(numImgWS>0)	// Ci sono immagini inviate al WS
		{
			imgFromWS = new String[numImgWS];
			imgFromWS = intent.getStringArrayExtra(pkg + ".FromWS");
		
		
			// The name is everything after the last '/', e.g. "/dir/sub/a.jpg" gives "a.jpg"; with
			// no '/', lastIndexOf is -1 and the whole string is kept.
			String nome = phat.toString().substring(phat.lastIndexOf("/") + 1, phat.length());
			if(Arrays.asList(imgFromWS).contains(nome))
				btn.setVisibility(View.INVISIBLE);		
		}
		
		
		final ViewPager viewPager = (ViewPager) findViewById(R.id.sxWizardImgFull_ViewPager);
		adapter = new ImagePagerAdapter(mImagess,getApplicationContext() );
		viewPager.setAdapter(adapter);
		// getCurrentItem gives the index of the matching path, or 0 when none matches.
		viewPager.setCurrentItem(adapter.getCurrentItem(phat));
		
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		    @Override
		    public void onPageScrollStateChanged(int arg0) {
		    }

		    @Override
		    public void onPageScrolled(int arg0, float arg1, int arg2) {
		    }

		    // Visibility is set again on each page change, so moving from a sent image to an
		    // unsent one shows the button again.
		    public void onPageSelected(int position) {
		    	System.out.println("Cambio di Fragment: " + position);
		    	if(numImgWS>0)	// Ci sono immagini inviate al WS
				{
		    		String nome = mImagess[position].toString().substring(mImagess[position].lastIndexOf("/") + 1, mImagess[position].length());
		    		if(Arrays.asList(imgFromWS).contains(nome))
		    			btn.setVisibility(View.INVISIBLE);
		    		else 
		    			btn.setVisibility(View.VISIBLE);
				}
		    }

		});
		
		btn.setOnClickListener(new View.OnClickListener() {	// TASTO ELIMINA FOTO
			@Override
			public void onClick(View v) {
				// The array entry is dropped even when file.delete() fails; only the toast depends
				// on the result.
				int currentPosition = viewPager.getCurrentItem();
				File file = new File(mImagess[currentPosition]);
				boolean deleted = file.delete();
				if(deleted==true)
					Toast.makeText(getApplicationContext(), "Immagine cancellata corretamente.", Toast.LENGTH_SHORT).show();
				// Arrays.asList is fixed-size, so it is copied into an ArrayList before
				// remove(int).
				List<String> stringList = new ArrayList<String>(Arrays.asList(mImagess)); 
				stringList.remove(viewPager.getCurrentItem());
				
				
				mImagess = new String[stringList.size()];
				mImagess = stringList.toArray(mImagess);
				
				adapter = new ImagePagerAdapter(mImagess,getApplicationContext() );
				
				finish();	// Torno alla schermata precedente
			}
		});
		
		final ImageView btnIndietro = (ImageView)findViewById(R.id.sxWizardImgFull_btnIndietro);	// TASTO INDIETRO
		btnIndietro.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	/**
	 * Pages are RelativeLayouts inflated per position; each holds one ImageView decoded from the
	 * path at that position.
	 */
	private class ImagePagerAdapter extends android.support.v4.view.PagerAdapter {

		private String[] mImages = new String[0];
		private LayoutInflater inflater;

		/**
		 * Keeps the array it is given, so it reads the same paths the activity held at
		 * construction time.
		 */
		public ImagePagerAdapter(String[] mImagess, Context context) {
			mImages = mImagess;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mImages.length;
		}
		
		/**
		 * Scans every entry without stopping, so the last match wins; returns 0 for an empty array
		 * or no match.
		 */
		public int getCurrentItem(String phat) {
			int currItem = 0;
			for (int i = 0; i < mImages.length; i++) {
				if(mImages[i].equals(phat)){
					currItem = i;
				}
			}
			return currItem;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout imageLayout = (RelativeLayout)inflater.inflate(R.layout.sinistri_layout_image_full, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.sxWizardImgFull_ImageView);
			
			// La foto viene ridotta alle dimensioni dello schermo: prima si leggono solo le dimensioni
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImages[position], options);
			// The longer display side is the target size, since the image may be rotated 90
			// degrees below.
			int screen = Math.max(container.getResources().getDisplayMetrics().widthPixels, container.getResources().getDisplayMetrics().heightPixels);
			// Powers of 2, which every decoder takes as they are.
			options.inSampleSize = 1;
			// Example: a 4000x3000 photo on a 1920 screen tries 4000, 2000, then 1000, so the
			// sample size is 4 and the decode is about 1000x750. An unreadable file leaves the
			// bounds at -1, so the loop never runs.
			while(Math.max(options.outWidth, options.outHeight) / options.inSampleSize > screen)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap imaggeBitmap = BitmapFactory.decodeFile(mImages[position], options);
			
			// A file that is gone or not an image gives no bitmap: the page stays empty.
			if(imaggeBitmap != null){
				int bmpWidth = imaggeBitmap.getWidth();
				int bmpHeight = imaggeBitmap.getHeight();
			
				Matrix matrix = new Matrix();
				// Le immagini orizzontali vengono mostrate in verticale
				if(bmpWidth>bmpHeight)
    				matrix.postRotate(90);
				
				// The rotation is applied here; with no rotation createBitmap can hand back the
				// source bitmap itself.
				Bitmap resizedBitmap = Bitmap.createBitmap(imaggeBitmap, 0, 0,bmpWidth, bmpHeight, matrix, true);
				// Recycling is skipped when both references are the same bitmap, which is the one
				// about to be displayed.
				if(resizedBitmap != imaggeBitmap)
					imaggeBitmap.recycle();
				imageView.setImageBitmap(resizedBitmap);
			}
			
			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
			// The page's bitmap is released with it; paging back decodes it again.
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) ((RelativeLayout) object).findViewById(R.id.sxWizardImgFull_ImageView)).getDrawable();
			// The drawable is null when decoding failed and no bitmap was set.
			if(shown != null)
				shown.getBitmap().recycle();
		}
	}
}
