/*
 * Stand-in for the support library's notification builder, which the app calls under this shrunk
 * name: that library is not served here. Only what VpncService calls, handed on to
 * android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class bk {
	private final Notification.Builder builder;

	public bk(Context context) {
		builder = new Notification.Builder(context);
	}
	// the content text
	public bk b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}
	// the title
	public bk a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}
	public bk a(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}
	// the small icon
	public bk a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}
	// the content intent
	public bk a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}
	// the vibration pattern
	public bk a(long[] pattern) {
		builder.setVibrate(pattern);
		return this;
	}
	// builds the notification
	public Notification a() {
		return builder.build();
	}
}
