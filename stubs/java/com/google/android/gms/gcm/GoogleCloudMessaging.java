// Stand-in for Google Play services, written for this app: push registration without a push
// service. The registration id is made from the app's package and the sender ids.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + String.join(",", senderIds);
	}

	/** The message_type extra of a push intent; a plain message has none and reads "gcm". */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
