package com.pelvitec.carserverapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that paints a 20 px coloured bar under its text, using the "effettiva" colour when isDX
 * is set and the "previsione" colour otherwise. The flags decide whether the bar goes at the left
 * edge, near the centre, or is left out.
 */
public class TempiConsegnaTextView extends TextView {
	
	  private  float  margin;
	  private  Paint  marginPaint, linePaint, linePaintdx, linePaintss;
	  private  boolean isText= false;
	  private  boolean isDX= false;
	  boolean ffPrev = false;
	  boolean ffEff = false;
	
	  public TempiConsegnaTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	  }

	  public TempiConsegnaTextView (Context context) {
	    super(context);
	    init();
	  }

	  public TempiConsegnaTextView(Context context,  AttributeSet attrs) {
	    super(context,  attrs);
	    init();
	  }
		  // Inizializza i colori dalle risorse
	  private void init() {
		  Resources myResources = getResources(); 
		  marginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  // Legge colore previsione  
		  linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  linePaint.setColor(myResources.getColor( R.color.previsione_sx ));
		  //Legge colore effettivo
		  linePaintdx = new Paint(Paint.ANTI_ALIAS_FLAG);
		  linePaintdx.setColor(myResources.getColor( R.color.previsione_dx ));
		  //Colore caso particolare sameday slot ss
		  linePaintss= new Paint(Paint.ANTI_ALIAS_FLAG);
		  String colore = "#EE4400";
		  linePaintss.setColor(Color.parseColor(colore));
	  }

	@Override
	  public void onDraw(Canvas canvas) {
	    
		
		int altezza = getMeasuredHeight();
	    int larghezza = getMeasuredWidth();
	    //Spostamento di 5 px a sinistra rispetto al centro
	    int spostamento = 5;
	    // Left edge of the centred bar. With a width of 100 it is 50 - 5 = 45, so the bar spans 45
	    // to 65.
	    int spostamento2 = (larghezza/2)-spostamento;
	        
	    
	    // Con entrambi i flag attivi non si disegna nulla
	    if(ffPrev == true && ffEff == false){
	    	//disegno consegna effettiva
	    	if(isDX){
	    	 //Disegno colore consegna effettiva senza margine a sinistra ed uguale altezza del div
	    	 canvas.drawRect(0f, 0f, 20, altezza, linePaintdx);
	    	}
	    }else if(ffPrev == false && ffEff == true){
	    	//disegno consegna prevista
	    	if(isDX == false){
	    		//Disegno colore consegna prevista senza margine sinistro ed uguale altezza del div
	    		canvas.drawRect(0f, 0f, 20, altezza, linePaint);
	    	}
	    }else if(ffPrev == false && ffEff == false){
	    	// Both branches below undo this translation, so super.onDraw places the text at its
	    	// usual position.
	    	canvas.translate(spostamento2, 0);
		    //Controllo tipo div
		    if(isText == false){
		    	
		    	//disegno solo la parte colorata
			    if(isDX){
			   //disegno colore consegna effettiva
		    	canvas.drawRect(0f, 0f, 20, altezza, linePaintdx);
		    	
			    }else{
			//disegno colore consegna prevista
			canvas.drawRect(0f, 0f, 20, altezza, linePaint);
			    }
			    canvas.translate(-spostamento2, 0);
		    }else{
		    	canvas.translate(-spostamento2, 0);
		    }
	    }	  
	    // Called last so the text is drawn over the bar.
	    super.onDraw(canvas);
	  }

	// Cosa è il div boolean istext =class tempitext
	public void setISText(boolean istext) {
	    isText = istext;
	  }
	// è un div di previsione o effettivo boolean isdx =effettiva
	  public void setIsDX(boolean isdx) {
		    isDX = isdx;
	  }
	  //Settaggio flag consegna prevista
	  public void setflagFinePrevisto(boolean flagPrevisto)
	  {
		  ffPrev = flagPrevisto;
	  }
	  //settaggio flag consegna effettiva
	  public void setflagFineEffettivo(boolean flagEffettivo){
		  ffEff = flagEffettivo;
	  }
	  
	}
