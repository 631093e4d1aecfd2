/*
 * Shows one claim, whose id is read from the SxDettt preferences, with its details and two photo
 * grids, CID and SX, kept as JPEG files in the app's album directory. onCreate checks the login
 * level and the connection, then MyAsyncTask fetches the detail and the photo list from two web
 * services, writes each listed photo not yet in the album, and builds the grids. A grid shows
 * album files named <id>_<n>_<type>.jpg whose names are in the accepted name arrays. loadAdapt and
 * loadAdapt2 also fill the parallel path and name arrays that the grid click handlers and
 * InvioFotoTask read by grid position. For an open claim the add tile starts the camera, and Invia
 * uploads the grid photos missing from the server list.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class SinistriArchiviatiDettaglio extends SherlockActivity {
	
	/**
	 * Preferences file holding the login values and the level that onCreate reads.
	 */
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Preferences file holding the id of the claim to show, under the IdSinistro key.
	 */
	public static final String PREFS_NAME2 = "SxDettt";
	
	//Chiavi SharedPreferences (da definire e le assegno le stringhe per comodità)
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	
	private static String ID_SINISTRO = "IdSinistro";
	
	/**
	 * Progress dialog shared by MyAsyncTask and InvioFotoTask; each task creates it in
	 * onPreExecute and dismisses it in onPostExecute.
	 */
	ProgressDialog dialog;
	
	//Valori recuperati da SharedPreferences MyLogin
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	/**
	 * Claim id from PREFS_NAME2. It is the prefix an album file name must carry to be shown, and
	 * the idSinistro sent in every web service call.
	 */
	String IDSX;
	
	private GridView gridView;
	private GridView gridView2;
	private GridViewAdapter customGridAdapter;
	private GridViewAdapter customGridAdapter2;
	
	/**
	 * Parallel arrays rebuilt by loadAdapt: index i holds the file name, thumbnail and absolute
	 * path (pathImmagini) of the i-th photo in the CID grid; the SX arrays and pathImmagini2 do
	 * the same for loadAdapt2.
	 */
	String[] nomeFotoCID = new String[1];
	Bitmap[] streamFotoCID = new Bitmap[1];
	
	String[] nomeFotoSX = new String[1];
	Bitmap[] streamFotoSX = new Bitmap[1];
	
	/**
	 * Names a grid may show: the server's list after MyAsyncTask, or the whole album listing for
	 * an open claim.
	 */
	String[] nomeFotoFileCID = new String[1];
	String[] nomeFotoFileSX = new String[1];
	
	/**
	 * Photo names the server returned, per type; SinistriImageFull receives them and InvioFotoTask
	 * skips them as already sent.
	 */
	String[] FromWSCID= new String[1];
	String[] FromWSSX= new String[1];
	
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null; 
	
	/**
	 * Photo counts per type; loadAdapt and loadAdapt2 reset them before counting, and the server
	 * loop in onPostExecute adds to them.
	 */
	int totCID = 0;
	int totSX = 0;
	
	/**
	 * Album directory as a File, built from targetPath, so it is the relative path "" when the
	 * album is unavailable.
	 */
	File targetDirector;
	
	String[] pathImmagini = new String[1];
	
	String[] pathImmagini2 = new String[1];
	
	String targetPath = "";
	
	// An open claim (SinistriInCorsoDettaglio, SinistriWizard2): levels "1" and "2", its grids show
	// every photo of the claim in the album, the add tile takes one with the camera (fotoNuova),
	// Invia sends those the server does not have.
	boolean inCorso = false;
	/**
	 * File the camera writes to; set by scattaFoto and deleted in onActivityResult when the
	 * capture is not confirmed.
	 */
	File fotoNuova;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Recupero i parametri (necessari per chiamata WebService) da SharedPreferences MyLogin
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only level "2" loads the screen, "1" too for an open claim. Any other value inflates the
		// layout and finishes, so the grid references below are set in both branches.
		if ("2".equals(Livello) || (inCorso && "1".equals(Livello))){
			//Inizializzo il layout
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.sinistri_dettaglio);
	        
	        // InvioFotoTask uploads from the arrays the grids were last built with, so it relies
	        // on MyAsyncTask having built them.
	        ImageView btnInvia = (ImageView)findViewById(R.id.sxDett_btnInvia);
	        // The send button of the shared layout is hidden for an archived claim.
	        btnInvia.setVisibility(inCorso ? View.VISIBLE : View.GONE);
	        btnInvia.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		new InvioFotoTask().execute();
	        	}
	        });
	
			//Attivo lo style Up nell'ActionBar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// FROYO and later releases get the album directory through FroyoAlbumDirFactory, older
			// ones through BaseAlbumDirFactory; getAlbumDir needs one of them set.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
			} else{
				mAlbumStorageDirFactory = new BaseAlbumDirFactory();
			}
			
			//Creo l'oggetto gridView corrispondente alla GridView dell'interfaccia grafica
			gridView = (GridView) findViewById(R.id.sxDett_GridView1);
			gridView2 = (GridView) findViewById(R.id.sxDett_GridView2);
	
			// Without the album (storage not mounted) targetPath stays "" and no photo is shown.
			if(getAlbumDir() != null) targetPath = getAlbumDir().toString();
			
			targetDirector = new File(targetPath);
		
			Boolean connessione = Utilty.isConnected(getApplicationContext());
			
			SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, 0);
			// The empty default makes the check below show the offline alert when no claim id was
			// stored.
			IDSX = pref2.getString(ID_SINISTRO, "");
			
			// The detail loads only with a connection and a non-empty claim id; otherwise the
			// alert's OK button closes the screen.
			if((connessione) && (IDSX.length() > 0))
			{
				//Creo oggetto AsyncTask e passo il nuovo context (viene utilizzato per chiamta WebService)
				new MyAsyncTask().execute(this);
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Attenzione");
				alert.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.");
				alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int id) {
				      //Torno alla schermata precedente
				      finish();
				  }
				});
				alert.show();
			}
		}else{
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.sinistri_dettaglio);
	        gridView = (GridView) findViewById(R.id.sxDett_GridView1);
	        gridView2 = (GridView) findViewById(R.id.sxDett_GridView2);
			finish();
		}
		
		// The position equal to pathImmagini.length is the add tile, because loadAdapt appends it
		// after the totCID photos whose paths fill pathImmagini; with two CID photos, positions 0
		// and 1 are photos and 2 is the tile.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		   @Override
		   public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		   {
		       if (position == pathImmagini.length) {	// the "addItems" tile
		    	   if (inCorso) scattaFoto("CID");
		    	   return;
		       }
		       // Opens the tapped photo full screen with every path of this grid and the server
		       // names of its type; request code 0 keeps onActivityResult from treating this as a
		       // camera return.
		       Intent i = new Intent(getApplicationContext(), SinistriImageFull.class);
		       String pkg = getPackageName();
		       i.putExtra(pkg + ".immagineFull", pathImmagini[position]);
		       i.putExtra(pkg + ".immaginiTot",pathImmagini );
		       i.putExtra(pkg + ".pippo", pathImmagini.length);
		       i.putExtra(pkg + ".FromWS",FromWSCID);
		       i.putExtra(pkg + ".FromWSLenght", FromWSCID.length);
		       startActivityForResult(i, 0);
		   }
		});
		
		// Same handling as the CID grid, using pathImmagini2 and FromWSSX for the SX photos.
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		   @Override
		   public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		   {
		       if (position == pathImmagini2.length) {
		    	   if (inCorso) scattaFoto("SX");
		    	   return;
		       }
		       Intent i = new Intent(getApplicationContext(), SinistriImageFull.class);
		       String pkg = getPackageName();
		       i.putExtra(pkg + ".immagineFull", pathImmagini2[position]);
		       i.putExtra(pkg + ".immaginiTot",pathImmagini2 );
		       i.putExtra(pkg + ".pippo", pathImmagini2.length);
		       i.putExtra(pkg + ".FromWS",FromWSSX);
		       i.putExtra(pkg + ".FromWSLenght", FromWSSX.length);
		       startActivityForResult(i, 0);
		   }
		});
	}
	
	/**
	 * The add tile: the camera app saves a photo into the album as <id>_<n>_<tipo>.jpg, n the first
	 * number no photo of the claim has; onActivityResult shows it.
	 */
	void scattaFoto(String tipo) {
		// Numbers are shared by both types: with 7_1_CID.jpg and 7_2_SX.jpg in the album, n climbs
		// to 3 and an SX shot becomes 7_3_SX.jpg, so no two photos of a claim share a number.
		int n = 1;
		while (new File(targetDirector, IDSX + "_" + n + "_CID.jpg").exists() || new File(targetDirector, IDSX + "_" + n + "_SX.jpg").exists())
			n = n + 1;
		fotoNuova = new File(targetDirector, IDSX + "_" + n + "_" + tipo + ".jpg");
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fotoNuova));
		// Request code 1 marks the camera return for onActivityResult.
		startActivityForResult(i, 1);
	}
	
	/**
	 * Back from the camera or from SinistriImageFull (which may delete a photo): an open claim's
	 * grids are drawn again. A photo not taken leaves no file (the system may have made it empty).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!inCorso)
			return;
		if (requestCode == 1 && resultCode != RESULT_OK)
			fotoNuova.delete();
		// Both grids accept every file in the album; each file's id prefix and type suffix still
		// decide which grid, if any, shows it.
		nomeFotoFileCID = nomeFotoFileSX = targetDirector.list();
		gridView.setAdapter(new GridViewAdapter(this, R.layout.row_grid, loadAdapt(targetDirector, nomeFotoFileCID)));
		gridView2.setAdapter(new GridViewAdapter(this, R.layout.row_grid, loadAdapt2(targetDirector, nomeFotoFileSX)));
	}
	
	/** All photos sent: the screen closes. */
	void fotoInviate() {
		finish();
	}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getSupportMenuInflater().inflate(R.menu.maintot, menu);
			return true;
		}
	
		@Override
		// E' il metodo usato per recepire l'evento clik su uno qualsiasi dei bottoni della action bar.
		// "Dentro" la action bar
		public boolean onOptionsItemSelected(MenuItem item) {
			// Up in the action bar closes the screen; every other item goes to the superclass.
			boolean retval = true;
			switch (item.getItemId()) {
			case android.R.id.home:
		    	finish();
		        retval=true;
		        break;
		    default:
		        retval = super.onOptionsItemSelected(item);
			}
			return retval;
		}
	

	/**
	 * Builds the CID grid items from album files with IDSX before the first underscore and CID
	 * between the last underscore and the four-character extension, kept only if their name is in
	 * nomeFotoFileCID2. A first pass counts them to size streamFotoCID, pathImmagini and
	 * nomeFotoCID; a second decodes 220-pixel thumbnails and fills those arrays in the same
	 * listFiles order, so grid position i matches index i. The parameter targetDirector hides the
	 * field of the same name.
	 */
	public ArrayList<ImageItem> loadAdapt(File targetDirector, String[] nomeFotoFileCID2) {
		
		// Disegno le foto memorizzate localmente
		Bitmap bm;
		final ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
		
		int iCont = 0;
		
		totCID = 0;
		
		File[] files = targetDirector.listFiles();
		
		for (File file : files) {
		    String nomeF = file.getName();
		    // Example: 42_3_CID.jpg gives nome "42" and tipo "CID"; the last four characters are
		    // dropped as the extension.
		    String nome = nomeF.substring(0, nomeF.indexOf("_"));
		    String tipo = nomeF.substring(nomeF.lastIndexOf("_") + 1, nomeF.length() -4);
		    if (nome.equals(IDSX)) {
		    	if(tipo.equals("CID")){
	    			if (Arrays.asList(nomeFotoFileCID2).contains(nomeF))
	    			{
	    				totCID = totCID + 1;
	    			}
	    		}
		    }
		}
		
		// Sized from the first pass; both passes walk the same files array, so iCont never goes
		// past totCID.
		streamFotoCID = new Bitmap[totCID];
		pathImmagini = new String[totCID];
		nomeFotoCID = new String [totCID];
		
		for (File file : files) {
		    String nomeF = file.getName();
		    String nome = nomeF.substring(0, nomeF.indexOf("_"));
		    String tipo = nomeF.substring(nomeF.lastIndexOf("_") + 1, nomeF.length() -4);
		    if (nome.equals(IDSX)) {
		    	if(tipo.equals("CID")){
	    			if (Arrays.asList(nomeFotoFileCID2).contains(nomeF))
	    			{
	    				bm = decodeSampledBitmapFromUri(file.getAbsolutePath(), 220, 220);
			    		imageItems.add(new ImageItem(bm, nome));
			    		streamFotoCID[iCont] = bm;
			    		pathImmagini[iCont] = file.getAbsolutePath();
			    		nomeFotoCID[iCont] = nomeF;
			    		iCont = iCont + 1;
	    			}
	    		}
		    }
		}
	    
	    // The add tile is the last item, present only while fewer than 3 CID photos are listed;
	    // the SX grid allows 6.
	    if(totCID < 3)
		{
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sinistri_aggiungi_foto);
			imageItems.add(new ImageItem(bm, "addItems"));
		}
	    
	    return imageItems;
	}
	
	/**
	 * Same two-pass build as loadAdapt for SX files, filling streamFotoSX, pathImmagini2 and
	 * nomeFotoSX, with the add tile shown below 6 photos.
	 */
	public ArrayList<ImageItem> loadAdapt2(File targetDirector, String[] nomeFotoFileSX2) {
		
		// Disegno le foto memorizzate localmente
		Bitmap bm2;
		final ArrayList<ImageItem> imageItems2 = new ArrayList<ImageItem>();
		
		int iCont = 0;
		
		totSX = 0;
		
		File[] files = targetDirector.listFiles();
		
		for (File file : files) {
		    String nomeF = file.getName();
		    String nome = nomeF.substring(0, nomeF.indexOf("_"));
		    String tipo = nomeF.substring(nomeF.lastIndexOf("_") + 1, nomeF.length() -4);
		    if (nome.equals(IDSX)) {
	    		if(tipo.equals("SX")){
	    			if (Arrays.asList(nomeFotoFileSX2).contains(nomeF))
	    			{
	    				totSX = totSX + 1; 	
	    			}
	    		}
		    }
		}
		
		streamFotoSX = new Bitmap[totSX];
		pathImmagini2 = new String[totSX];
		nomeFotoSX = new String [totSX];
		
		for (File file : files) {
		    String nomeF = file.getName();
		    String nome = nomeF.substring(0, nomeF.indexOf("_"));
		    String tipo = nomeF.substring(nomeF.lastIndexOf("_") + 1, nomeF.length() -4);
		    if (nome.equals(IDSX)) {
	    		if(tipo.equals("SX")){
	    			if (Arrays.asList(nomeFotoFileSX2).contains(nomeF))
	    			{
	    				bm2 = decodeSampledBitmapFromUri(file.getAbsolutePath(), 220, 220);
			    		imageItems2.add(new ImageItem(bm2, nome));
			    		streamFotoSX[iCont] = bm2;
			    		pathImmagini2[iCont] = file.getAbsolutePath();
			    		nomeFotoSX[iCont] = nomeF;
			    		iCont = iCont + 1;
	    			}
	    		}
		    }
		}
		
		if(totSX < 6)
		{
			bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sinistri_aggiungi_foto);
			imageItems2.add(new ImageItem(bm2, "addItems"));
		}	
	    
	    return imageItems2;
	}
	

    /* Photo album for this application */
    private File getAlbumDir() {
        // Returns the CarServerImg album only when external storage is mounted, otherwise null.
        // mkdirs runs on every call and also returns false when the directory already exists, so
        // the second message does not mean failure; the directory is returned either way.
        File storageDir = null;
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        
        storageDir = mAlbumStorageDirFactory.getAlbumStorageDir("CarServerImg");
        	
        	try{
	           // have the object build the directory structure, if needed.
	           if(storageDir.mkdirs())
	           {
	        	   System.out.println("Directory created");
	           }    
	           else
	           {
	        	   System.out.println("Directory is not created");
	           }
	         }catch(Exception e){
	        	 System.out.println("CATCH");
	         }
        
            } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }
        
            return storageDir;
              
    }
    
    /**
     * Decodes twice: the first pass, with inJustDecodeBounds, reads only outWidth and outHeight,
     * which calculateInSampleSize turns into a subsampling factor for the real decode.
     */
    public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales by the smaller side against its target. A 1600x1200 photo with 220x220 gives
     * round(1200/220) = 5; BitmapFactory uses the largest power of two not above it, 4, decoding
     * 400x300. A side below the target can round to 0, which the decoder treats as 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
            
        }
        return inSampleSize;
    }
    
    /**
     * Tells whether a server-supplied name, resolved against the album, stays inside it once
     * canonicalised: "42_1_CID.jpg" passes, while "../42_1_CID.jpg" resolves to the album's parent
     * and fails. Appending the separator keeps a sibling such as CarServerImg2 from matching. An
     * IOException counts as outside.
     */
    private boolean isInAlbumDir(String nomeFile) {
        File dir = getAlbumDir();
        File base = dir != null ? dir.getAbsoluteFile() : new File("").getAbsoluteFile();
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(dir, nomeFile).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Loads the claim off the UI thread: doInBackground fills result and resultFoto with two web
     * service calls, and onPostExecute reads them on the UI thread to fill the labels, save photos
     * and build the grids.
     */
    private class MyAsyncTask extends AsyncTask<Context, Integer,String> 
    {
    	
    	SoapObject result;
    	SoapObject resultFoto;
    
        @Override
        protected void onPreExecute() 
        {
		      dialog = new ProgressDialog(SinistriArchiviatiDettaglio.this);
		      dialog.setMessage("Caricamento dettaglio sinistro in corso...");
		      dialog.setCanceledOnTouchOutside(false);
		      dialog.show();
        }

          @Override
          protected String doInBackground(Context... params) 
          {         	  
        	  // Chiamata WebService per il dettaglio del sinistro
        	  String SOAP_ACTION = "https://servizi.example/webservices/getSinistriArchiviatiDettaglio";
        	  
        	  String METHOD_NAME = "getSinistriArchiviatiDettaglio";

        	  final String[][] ParametriWS = new String[1][2];
        	  
        	  ParametriWS[0][0] = "idSinistro";
        	  ParametriWS[0][1] = IDSX;

        	  // Both calls send the four login values and idSinistro; a null detail result leaves
        	  // the labels unfilled, and a null photo result hides the photo section.
        	  result = Utilty.callWebService(SOAP_ACTION,METHOD_NAME,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS);
        	  
        	  String SOAP_ACTION2 = "https://servizi.example/webservices/getSinistriFoto";
        	  
        	  String METHOD_NAME2 = "getSinistriFoto";
        	  
        	  final String[][] ParametriWS2 = new String[1][2];
        	  
        	  ParametriWS2[0][0] = "idSinistro";
        	  ParametriWS2[0][1] = IDSX;
        	  
        	  // Chiamata WebService per le foto del sinistro
        	  resultFoto = Utilty.callWebService(SOAP_ACTION2,METHOD_NAME2,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS2);


          return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) 
        {
           
        }

        @Override
        protected void onPostExecute(String resultss) 
        {
        	//Se la prima chiamata ha restituito il dettaglio
        	if(result != null){
        		//Aggiorno le Label con i dati del sinistro ottenuti dalla prima chiamata WebService
        		TextView txtData = (TextView)findViewById(R.id.sxDett_Data);
        		txtData.setText(result.getPropertyAsString("data").substring(0, 10));
        		TextView txtLuogo = (TextView)findViewById(R.id.sxDett_Luogo);
        		txtLuogo.setText(result.getPropertyAsString("luogo"));
        		TextView txtTarga = (TextView)findViewById(R.id.sxDett_Targa);
        		txtTarga.setText(result.getPropertyAsString("targaControparte"));
        		TextView txtConducente = (TextView)findViewById(R.id.sxDett_Conducente);
        		txtConducente.setText(result.getPropertyAsString("controparte"));
        		TextView txtDinamica = (TextView)findViewById(R.id.sxDett_Dinamica);
        		txtDinamica.setText(result.getPropertyAsString("dinamica"));
        		TextView txtKm = (TextView)findViewById(R.id.sxDett_Km);
        		txtKm.setText(result.getPropertyAsString("km"));       		
        	}
        	
        	// An empty ksoap2 SoapObject prints as "anyType{}". In that case (for an archived claim),
        	// on a null result and without the album, the photo section labels are hidden and no
        	// grid adapter is set.
        	if(resultFoto != null && targetPath.length() > 0 && (inCorso || !resultFoto.toString().equals("anyType{}"))){
        	
        	// The first pass counts the listed photos per type to size the name arrays; a name
        	// whose type is neither CID nor SX is counted in neither and skipped in the second
        	// pass too.
        	int tot = resultFoto.getPropertyCount();
      	    for (int i = 0; i < tot; i++) {
      	    	SoapObject foto = (SoapObject) resultFoto.getProperty(i);

      	    	String nome = foto.getProperty("nomeFoto").toString();
      	    	String tipo = nome.substring(nome.lastIndexOf("_") + 1, nome.length() -4);
      	    	if(tipo.equals("CID")){
      	    		totCID = totCID + 1; 	
      	    	}else if(tipo.equals("SX")){
      	    		totSX = totSX + 1; 	
      	    	}
      	    }
      	    
      	    nomeFotoFileCID = new String[totCID];
      	    nomeFotoFileSX = new String[totSX];
      	    FromWSCID = new String[totCID];
      	    FromWSSX = new String[totSX];
      	    
      	    // iCid and iSX advance for every listed name of their type, including those skipped by
      	    // isInAlbumDir, so the name arrays stay fully filled even when a photo is not written.
      	    int iCid = 0;
        	int iSX = 0;
      	    
      	    for (int i = 0; i < tot; i++) {
      	    	SoapObject foto = (SoapObject) resultFoto.getProperty(i);
      	    	
      	    	String nome = foto.getProperty("nomeFoto").toString();
      	    	String tipo = nome.substring(nome.lastIndexOf("_") + 1, nome.length() -4);
      	    	if(tipo.equals("CID")){
      	    		nomeFotoFileCID[iCid] = foto.getProperty("nomeFoto").toString();
      	    		FromWSCID[iCid] = foto.getProperty("nomeFoto").toString();
      	    		// A name resolving outside the album stays in the lists, but nothing is
      	    		// written for it.
      	    		if (!isInAlbumDir(foto.getProperty("nomeFoto").toString())) {
      	    			iCid = iCid + 1;
      	    			continue;
      	    		}
      	    		
      	    		File f = new File(getAlbumDir(), foto.getProperty("nomeFoto").toString());
      	    
      	    		// A photo already in the album is kept as it is; only missing ones are
      	    		// written.
      	    		if (f.exists()) {
        	    	    Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        	    	    
        	    	} else {
        	    		// Salvo localmente la foto ricevuta in Base64
        	    		String strFoto = foto.getProperty("content").toString();
						// The Base64 content is decoded to a bitmap and written back as JPEG at
						// quality 50, so the saved file is a recompressed copy, not the server's
						// bytes.
						byte [] encodeByte=Base64.decode(strFoto,Base64.DEFAULT);
        				Bitmap bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);

      	    			File f1 = new File(getAlbumDir(), foto.getProperty("nomeFoto").toString());
        				try {
							f1.createNewFile();
						
        				//write the bytes in file
        					
							FileOutputStream fo = new FileOutputStream(f);
							
							fo.write(bytes.toByteArray());
							fo.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
        	    	}
      	    		
      	    		iCid = iCid + 1;
      	    	}else if(tipo.equals("SX")){
      	    		// Same handling as the CID branch, using iSX and the SX arrays.
      	    		nomeFotoFileSX[iSX] = foto.getProperty("nomeFoto").toString();
      	    		FromWSSX[iSX] = foto.getProperty("nomeFoto").toString();
      	    		if (!isInAlbumDir(foto.getProperty("nomeFoto").toString())) {
      	    			iSX = iSX + 1;
      	    			continue;
      	    		}
      	    		
      	    		File f = new File(getAlbumDir(), foto.getProperty("nomeFoto").toString());
      	    		
      	    		if (f.exists()) {
        	    	    Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        	    	    
        	    	} else {
        	    		// Salvo localmente la foto ricevuta in Base64
        	    		String strFoto = foto.getProperty("content").toString();
						byte [] encodeByte=Base64.decode(strFoto,Base64.DEFAULT);
        				Bitmap bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);

      	    			File f1 = new File(getAlbumDir(), foto.getProperty("nomeFoto").toString());
        				try {
							f1.createNewFile();
						
        				//write the bytes in file
        					
							FileOutputStream fo = new FileOutputStream(f);
							
							fo.write(bytes.toByteArray());
							fo.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
        	    	}
      	    		
      	    		iSX = iSX + 1;
      	    	}
      	    }
      	    
      	    
      	    // An open claim shows all its photos in the album, also those not sent yet.
      	    if (inCorso) nomeFotoFileCID = nomeFotoFileSX = targetDirector.list();
      	    
      	  //Popolo le GridView con le foto salvate localmente
            customGridAdapter = new GridViewAdapter(SinistriArchiviatiDettaglio.this, R.layout.row_grid, loadAdapt(targetDirector, nomeFotoFileCID));
            // loadAdapt and loadAdapt2 also rebuild the arrays that each grid's click handler and
            // InvioFotoTask read.
            gridView.setAdapter(customGridAdapter);
            customGridAdapter2 = new GridViewAdapter(SinistriArchiviatiDettaglio.this, R.layout.row_grid, loadAdapt2(targetDirector, nomeFotoFileSX));
            gridView2.setAdapter(customGridAdapter2);
            
            }else{
            	// INVISIBLE hides the photo section labels and the divider but keeps the space
            	// they take in the layout.
            	TextView txtCID = (TextView)findViewById(R.id.sxDett_CidLBL);
            	txtCID.setVisibility(View.INVISIBLE);
            	TextView txtFoto = (TextView)findViewById(R.id.sxDett_FotoLBL);
            	txtFoto.setVisibility(View.INVISIBLE);
            	View txtLinea = findViewById(R.id.sxDett_View7);
            	txtLinea.setVisibility(View.INVISIBLE);
            }
        	
        	// The dialog from onPreExecute is closed whatever the two calls returned.
        	if (dialog.isShowing()) {
    		      dialog.dismiss();
    		    }
        }

    }

    /**
     * Sends with insertSinistroFoto (answer "true"/"false") each photo in the grids that the server
     * did not list, as Base64 of its JPEG file; when all are taken, fotoInviate.
     */
    private class InvioFotoTask extends AsyncTask<Context, Integer, String>
    {
    	/**
    	 * Stays true only while every insertSinistroFoto answer is "true"; one failure or
    	 * exception makes it false, but the remaining photos are still attempted.
    	 */
    	boolean inviate = true;

        @Override
        protected void onPreExecute()
        {
		      dialog = new ProgressDialog(SinistriArchiviatiDettaglio.this);
		      dialog.setMessage("Invio foto in corso...");
		      dialog.setCanceledOnTouchOutside(false);
		      dialog.show();
        }

        @Override
        protected String doInBackground(Context... params)
        {
        	// One AuthHeader is built and reused in every request; it holds the four login values
        	// plus the user and password from Utilty, each as a child element in the service
        	// namespace.
        	String NAMESPACE = Utilty.getNAMESPACE();
        	String[] authLabel = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
        	String[] authValue = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
        	Element h = new Element().createElement(NAMESPACE, "AuthHeader");
        	for (int i = 0; i < authLabel.length; i++) {
        		Element el = new Element().createElement(NAMESPACE, authLabel[i]);
        		el.addChild(Node.TEXT, authValue[i]);
        		h.addChild(Node.ELEMENT, el);
        	}
        	// Walks the names loadAdapt and loadAdapt2 last put in the grids, CID first, skipping
        	// any name in either server list; with nothing left to send, inviate stays true and
        	// the screen closes.
        	for (String[] nomi : new String[][] {nomeFotoCID, nomeFotoSX}) {
        		for (String nome : nomi) {
        			if (Arrays.asList(FromWSCID).contains(nome) || Arrays.asList(FromWSSX).contains(nome))
        				continue;
        			try {
        				// The whole file is read into memory and sent as unwrapped Base64 in the
        				// content property.
        				RandomAccessFile file = new RandomAccessFile(new File(targetDirector, nome), "r");
        				byte[] jpeg = new byte[(int) file.length()];
        				file.readFully(jpeg);
        				file.close();
        				SoapObject request = new SoapObject(NAMESPACE, "insertSinistroFoto");
        				request.addProperty("idSinistro", IDSX);
        				request.addProperty("nomeFoto", nome);
        				request.addProperty("content", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        				// SOAP 1.1 envelope with dotNet set, sent over HTTPS on port 443 through a
        				// new transport for each photo.
        				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        				envelope.headerOut = new Element[] {h};
        				envelope.setOutputSoapObject(request);
        				envelope.dotNet = true;
        				new KeepAliveHttpsTransportSE(Utilty.getHost(), 443, Utilty.getFile(), Utilty.getTimeOut())
        					.call("https://servizi.example/webservices/insertSinistroFoto", envelope);
        				// Any response that does not print as "true" counts as a failed send.
        				inviate = inviate && envelope.getResponse().toString().equals("true");
        			} catch (Exception e) {
        				e.printStackTrace();
        				inviate = false;
        			}
        		}
        	}
        	return "";
        }

        @Override
        protected void onPostExecute(String resultss)
        {
        	// Success closes the screen through fotoInviate. On failure it stays open, and
        	// pressing Invia again tries every photo not in FromWSCID or FromWSSX, lists this task
        	// does not change.
        	if (dialog.isShowing()) {
        		dialog.dismiss();
        	}
        	Toast.makeText(getApplicationContext(), inviate ? "Foto inviate." : "Invio delle foto non riuscito.", Toast.LENGTH_SHORT).show();
        	if (inviate)
        		fotoInviate();
        }
    }
	
}
