/*
 * Turns incoming Google Cloud Messaging broadcasts into status-bar notifications. A send-error or
 * deleted-messages broadcast is shown as plain text built from the intent extras, with a tap that
 * opens Main. Any other broadcast is read as a JSON object taken from the extras' text, and
 * inviaNotifica posts it with "alert" as the title and "contenuto" as the body. Every notification
 * gets its id from the "id_notifica" counter in the "ContaID" preferences. That counter starts at
 * 1 and is raised after each post, so a new notice does not replace an earlier one.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GcmBroadcastReceiver extends BroadcastReceiver {
	public static final String PREFS_NAME2 = "MyLogin";
	public static final String PREFS_NAME3 = "Notifica";
	static final String TAG = "GCMDemo";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	Context ctx;
	private static String PREF_LIVELLO = "Livello";
	private static String CHECK_NOTIFICA = "CheckNotifica";
	public static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// ctx has to be set here, before the notification helpers run, because inviaNotifica and
		// sendNotification read the field instead of taking the context as a parameter.
		ctx = context;
		String messageType = gcm.getMessageType(intent);

		// The message type is compared constant-first, so if getMessageType returns null the call
		// falls through to the JSON branch instead of throwing.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
				.equals(messageType))
			sendNotification(context, "Send error: " + intent.getExtras().toString());
		else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType))
			sendNotification(context, "Deleted messages on server: " + intent.getExtras().toString());
		else try {
			// The JSON payload is taken from between the last '[' and ']' of the extras' text form
			JSONObject obj = new JSONObject(intent.getExtras().toString().substring(intent.getExtras().toString().lastIndexOf("[")+1, intent.getExtras().toString().lastIndexOf("]")));
			// getString throws JSONException when "message_type" is absent; the catch below only
			// logs it, and no notification is posted.
			String tp_message = obj.getString("message_type");
			inviaNotifica(tp_message, obj);
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		// The result is set to OK on every path, including when the payload could not be parsed.
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Picks where a tap leads from the stored Livello, then builds one of three notification
	 * shapes from tipo_notifica. Any missing JSON key ends the method before anything is posted.
	 */
	private void inviaNotifica(String tipo_notifica, JSONObject obj){
		try{
			
			String Titolo = obj.getString("alert");
			String Contenuto = obj.getString("contenuto");
			mNotificationManager = (NotificationManager)
	                 ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			PendingIntent contentIntent2 = PendingIntent.getActivity(ctx, 0,
					new Intent(), 0);
			SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME2, 0);
			// This is null if Livello was never saved; the constant-first equals checks below then
			// send null to the else branch.
			String Livello = pref.getString(PREF_LIVELLO, null);
			PendingIntent contentIntent;
			
			// Both branches set CheckNotifica to "true" in the "Notifica" preferences; only the
			// activity opened by contentIntent differs.
			if("1".equals(Livello) || "2".equals(Livello)){
				ctx.getSharedPreferences(PREFS_NAME3, 0).edit().putString(CHECK_NOTIFICA, "true").commit();
				 contentIntent = PendingIntent.getActivity(ctx, 0,
						new Intent(ctx, ComunicazioniCS.class), 0);
			}
			else {
				ctx.getSharedPreferences(PREFS_NAME3, 0).edit().putString(CHECK_NOTIFICA, "true").commit();
				 contentIntent = PendingIntent.getActivity(ctx, 0,
						new Intent(ctx, Configurazione.class), 0);
			}
			
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder;
			
			
			// The calendar action is added only on Jelly Bean or later; on older versions a
			// "com_intervento" message takes the generic branch below, with no button.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && tipo_notifica.equals("com_intervento")){
				String intDate = obj.getString("dt_intervento");
					
				Date dataIntervento = null;
				
				try {
					// dt_intervento must be month/day/year with 24-hour time; the English locale
					// keeps parsing independent of the device language.
					dataIntervento = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
							.parse(intDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
				Intent calIntent = new Intent(Intent.ACTION_EDIT);
				 calIntent.setType("vnd.android.cursor.item/event");
				 calIntent.putExtra("title", Contenuto);
				 calIntent.putExtra("allDay", false);
				 // Begin and end get the same instant, so the event the editor opens has no
				 // duration.
				 calIntent.putExtra("beginTime", dataIntervento.getTime());
				 calIntent.putExtra("endTime", dataIntervento.getTime());
				 
				// The notice's own id as request code, so each notice keeps its own event's data.
				PendingIntent buttonIntent = PendingIntent.getActivity(ctx, ctx.getSharedPreferences("ContaID", 0).getInt("id_notifica", 1), calIntent, 0);

				// A tap opens contentIntent, as for the other messages; the calendar editor is
				// reached through the action button.
				mBuilder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.icon_notifiche)
			    .setWhen(System.currentTimeMillis())
			    .setContentTitle(Titolo)
			    .setContentText(Contenuto)
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(Contenuto))
			    .setSound(alarmSound)
			    .setLights(Color.BLUE, 5000, 5000)
			    .addAction(R.drawable.icon_notifiche, "Aggiungi al Calendario", buttonIntent)
			    .setAutoCancel(true);
				mBuilder.setContentIntent(contentIntent);
				
					
				
			}
			else {
				
				// "com_pcarico" notifications use contentIntent2, which wraps an empty Intent,
				// rather than the level-based contentIntent.
				if(tipo_notifica.equals("com_pcarico")){
					mBuilder = new NotificationCompat.Builder(ctx)
					.setSmallIcon(R.drawable.icon_notifiche)
				    .setWhen(System.currentTimeMillis())
				    .setContentTitle(Titolo)
				    .setContentText(Contenuto)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(Contenuto))
				    .setSound(alarmSound)
				    .setAutoCancel(true);
					mBuilder.setContentIntent(contentIntent2);
					
				}
				else{
					mBuilder = new NotificationCompat.Builder(ctx)
					.setSmallIcon(R.drawable.icon_notifiche)
				    .setWhen(System.currentTimeMillis())
				    .setContentTitle(Titolo)
				    .setContentText(Contenuto)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(Contenuto))
				    .setSound(alarmSound)
				    .setAutoCancel(true);
					mBuilder.setContentIntent(contentIntent);
				}
			}
			
			
			// The id is read before posting and raised afterwards; for example, the first notice
			// uses the default 1 and leaves 2 stored for the next one.
			int ID_NOTIFICA =  ctx.getSharedPreferences("ContaID", 0).getInt("id_notifica", 1);
			mNotificationManager.notify(ID_NOTIFICA, mBuilder.build());
			aumentaIDNotifica(this.ctx);
			} catch(JSONException e){
				e.printStackTrace();
			}
	}
	
	
	
	// Put the message into a notification and post it.
	private void sendNotification(Context context, String msg) {
		
		
		// The service and builder use the ctx field, while the id counter below uses the context
		// parameter; both come from the same onReceive call.
		mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, Main.class), 0);
		
		
	
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setWhen(System.currentTimeMillis())
		        .setContentTitle(msg)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		        .setContentText(msg)
		        .setSound(alarmSound)
		        .setAutoCancel(true);
		
		
		
		mBuilder.setContentIntent(contentIntent);
		// This shares the same counter as inviaNotifica, so both kinds of notice draw ids from one
		// sequence.
		int ID_NOTIFICA =  context.getSharedPreferences("ContaID", 0).getInt("id_notifica", 1);
		mNotificationManager.notify(ID_NOTIFICA, mBuilder.build());
		aumentaIDNotifica(context);
	}
	
	/**
	 * Reads, increments and writes back the counter; commit writes synchronously, so the next read
	 * sees the new value. The parameter hides the ctx field.
	 */
	private void aumentaIDNotifica(Context ctx){
		int ID_NOTIFICA =  ctx.getSharedPreferences("ContaID", 0).getInt("id_notifica", 1);
		ID_NOTIFICA++;
		ctx.getSharedPreferences("ContaID", 0).edit().putInt("id_notifica", ID_NOTIFICA).commit();
	}
	

}
