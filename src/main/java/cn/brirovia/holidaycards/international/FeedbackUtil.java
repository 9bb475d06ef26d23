/*
 * Asks in a dialog whether to send feedback. On confirm it opens an email app through an
 * ACTION_SENDTO mailto intent carrying the given subject. The body is the device model, SDK level
 * and release joined by underscores, followed by the declaration text.
 */
package cn.brirovia.holidaycards.international;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class FeedbackUtil {

	public static void feedback(final Context context,final String subject){
		new AlertDialog.Builder(context).setTitle(context.getText(R.string.feedback))
			.setMessage(context.getText(R.string.feedback_info))
			.setPositiveButton(context.getText(R.string.feedback_send), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					feedbackSend(context,subject);
				}
			}).setNegativeButton(context.getText(R.string.feedback_close), new DialogInterface.OnClickListener() {
				// Close only dismisses the dialog.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	
	private static void feedbackSend(Context context,String subject){
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		Uri uri = Uri.parse("mailto:feedback@cards.example");
		intent.setData(uri);
		// Email apps read the subject and body from Intent.EXTRA_SUBJECT and Intent.EXTRA_TEXT.
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		// The first body line has the form model_sdk_release, so replies identify the device and
		// Android version.
		StringBuffer bodyBuffer=new StringBuffer();
		bodyBuffer.append(Build.MODEL).append("_");
		bodyBuffer.append(Build.VERSION.SDK).append("_"); 
		bodyBuffer.append(Build.VERSION.RELEASE);
		bodyBuffer.append("\n");
		bodyBuffer.append(context.getText(R.string.feedback_declaration));
		intent.putExtra(Intent.EXTRA_TEXT, bodyBuffer.toString());
		context.startActivity(intent);
	}
	
}
