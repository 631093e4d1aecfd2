package com.pelvitec.carserverapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One page of the news gallery, showing the icon, title and id of a news item. Tapping the bottom
 * area opens the full item.
 */
public class ScreenSlidePageFragment extends Fragment {

    public static final String PREFS_NAME = "SingolaNews";
    private static String ID_NEWS = "IdNews";
    
    /**
     * Set by create() on each instance, so every page shows its own news item.
     */
    private Bitmap iconN;
    private String titoloN;
    private String idN;
    
    private static Context context;

    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber, Bitmap iconNews, String titoloNews, String idNews, Context ctx) {
        
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
    	fragment.iconN = iconNews;
        fragment.titoloN = titoloNews;
        fragment.idN = idNews;
        
        // The caller's Context is kept for the click handler, which uses it for the preferences
        // and the Intent.
        context = ctx;
        
        Bundle args = new Bundle();
        // Only the page number goes into the arguments Bundle, so it is the only value onCreate
        // restores.
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
       
             
        return fragment;
        
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public ScreenSlidePageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	// Inflate the page layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.galleryviewpager, container, false);

        // Set the title and the ID of the news.
        
        TextView txtTitle = (TextView) rootView.findViewById(R.id.galleryTesto1);
        txtTitle.setText(titoloN);
        
        TextView txtID = (TextView) rootView.findViewById(R.id.galleryID1);
        txtID.setText(idN);
        
    	// Imposto l'altezza e larghezza delle icone a seconda del densità del display
		int dimIcona=0;
		
		// Controllo la densità del display e in base a quella dimensiono l'icona
		switch(getResources().getDisplayMetrics().densityDpi) {
   		 // Sizes are pixels set on the layout params and scale with density: 100 at medium, 0.75x
   		 // (75) at low, 1.5x (150) at high, 2x (200) at xhigh, 3x (300) at xxhigh. Any other
   		 // density gets 100 dp in pixels.
   		 case DisplayMetrics.DENSITY_LOW:
   			dimIcona = 75;
   			break;
		 case DisplayMetrics.DENSITY_MEDIUM:
			dimIcona = 100;
			break;
		 case DisplayMetrics.DENSITY_TV:
			dimIcona = 100;
			break;
		 case DisplayMetrics.DENSITY_HIGH:
			dimIcona = 150;
			break;
		 case DisplayMetrics.DENSITY_XHIGH:
			dimIcona = 200;
			break;
		 case DisplayMetrics.DENSITY_XXHIGH:
			dimIcona = 300;
			break;
		 default:
			dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
			break;
		} 
		
		// Aggiungo l'icona della notizia
		ImageView imgIcon = (ImageView) rootView.findViewById(R.id.galleryIcon1);
		imgIcon.setImageBitmap(iconN);
		
		// Gli assegno l'altezza e larghezza che ho ricavato in base alla densità del display
		imgIcon.getLayoutParams().height = dimIcona;
		imgIcon.getLayoutParams().width = dimIcona;
    	
		// Imposto il click sul layout per aprire la notizia
    	RelativeLayout relGallery = (RelativeLayout) rootView.findViewById(R.id.galleryBottom1);
    	relGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Mi salvo l' ID della notizia
				context.getSharedPreferences(PREFS_NAME, 0)
				.edit()
				.putString(ID_NEWS,idN)
				.commit();
				
				// commit() writes the id synchronously, so it is stored before NewsSingola starts.
				Intent i = new Intent(context, NewsSingola.class);
				startActivity(i);
				
			}
		});
        
        return rootView;
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
