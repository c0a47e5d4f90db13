/*
 * Decides what happens when the web view meets a certificate error. Bad dates, expiry, hostname
 * mismatch and not-yet-valid certificates cancel the load at once. Any other error, such as an
 * untrusted issuer, shows a dialog asking the user whether to continue. The button the user picks
 * resolves the SslErrorHandler by proceeding or cancelling, and dismissing the dialog also
 * cancels.
 */
package com.vmware.vsphere.cordova.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CloudsmithWebViewClient extends SystemWebViewClient {

	public static final String TAG = "CloudsmithWebViewClient";
	protected final SystemWebViewEngine viewEngine;

	public CloudsmithWebViewClient(SystemWebViewEngine viewEngine) {
		super(viewEngine);
		this.viewEngine = viewEngine;
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		// These checks run before the dialog, so an error that carries any of these four flags is
		// cancelled even if it also carries an untrusted-issuer flag, and the user is never asked.
		if (error.hasError(SslError.SSL_DATE_INVALID) || error.hasError(SslError.SSL_EXPIRED)
				|| error.hasError(SslError.SSL_IDMISMATCH) || error.hasError(SslError.SSL_NOTYETVALID)) {
			LOG.e(TAG,
					"Invalid certificate presented by the remote server, check if the certificate dates and hostname are valid.");
			handler.cancel();
			return;
		}

		LOG.i(TAG, "Unable to trust certificate, showing SSL certificate error dialog to user");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());

		// The issuer name is HTML-encoded before it goes into the markup, so characters such as <
		// in the certificate name show as text rather than being parsed as tags.
		Spanned message = Html
				.fromHtml("<br>The security certificate of the server is not trusted. This may be caused by a misconfiguration or an attacker intercepting your connection.<br><br>Signed by: <span style=\"color:cyan\">"
						+ TextUtils.htmlEncode(error.getCertificate().getIssuedBy().getDName()) + "</span><br><br>Connect anyway?");

		alertDialog.setTitle("Connection might not be secure").setMessage(message)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LOG.i(TAG, "User accepted using unsafe certificate");

						handler.proceed();
					}

				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LOG.i(TAG, "User aborted because of unsafe certificate");

						// Clearing SSL preferences drops the web view's stored record of earlier
						// proceed choices for certificate errors.
						handler.cancel();
						view.clearSslPreferences();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back press or a tap outside the dialog ends here; cancelling means the
						// handler still gets an answer instead of being left waiting.
						handler.cancel();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

}
