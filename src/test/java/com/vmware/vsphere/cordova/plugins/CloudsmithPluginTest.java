/*
 * Robolectric tests that start a Cordova activity configured from plugin.xml, then feed SSL errors
 * to the WebView's client. They check whether the error handler proceeds or cancels, and whether a
 * warning dialog appears. The receive helper delivers one error, answers the newest dialog with a
 * button or a cancel, and returns the handler's shadow for assertions.
 */
package com.vmware.vsphere.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Xml;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class CloudsmithPluginTest {

	/**
	 * Minimal host activity that reads its plugin configuration from plugin.xml in the working
	 * directory.
	 */
	public static class MainActivity extends CordovaActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadUrl("about:blank");
		}

		@Override
		protected void loadConfig() {
			ConfigXmlParser parser = new ConfigXmlParser();
			try {
				XmlPullParser xml = Xml.newPullParser();
				xml.setInput(new FileReader("plugin.xml"));
				parser.parse(xml);
			} catch (Exception e) {
				// Rethrowing as unchecked makes a missing or malformed plugin.xml fail activity
				// setup, and with it every test.
				throw new RuntimeException(e);
			}
			preferences = parser.getPreferences();
			pluginEntries = parser.getPluginEntries();
		}
	}

	/**
	 * JUnit creates a new instance for each test method, so each test gets a freshly set-up
	 * activity and WebView.
	 */
	private final WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);

	/**
	 * button is an AlertDialog button constant, or 0 to dismiss the dialog through cancel instead
	 * of a click.
	 */
	private ShadowSslErrorHandler receive(int error, int button) {
		SslErrorHandler handler = new SslErrorHandler();
		SslError sslError = new SslError(error, new SslCertificate("host", "CN=Evil Root CA", "", ""), "https://host/");
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, sslError);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			assertEquals("Connection might not be secure", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("Evil Root CA"));
			if (button == 0)
				dialog.cancel();
			else
				dialog.getButton(button).performClick();
			// Runs pending main-looper tasks so the dialog's listeners have acted on the handler
			// before it is inspected.
			ShadowLooper.idleMainLooper();
		}
		return shadowOf(handler);
	}

	@Test
	public void pluginLoadsAtStartAndReplacesClient() {
		assertTrue(shadowOf(webView).getWebViewClient() instanceof CloudsmithWebViewClient);
		assertTrue(shadowOf(webView).wasClearCacheCalled());
	}

	@Test
	public void invalidCertificateIsCancelledWithoutDialog() {
		// Here no dialog is expected, so the button argument 0 is never used.
		assertTrue(receive(SslError.SSL_EXPIRED, 0).wasCancelCalled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void untrustedCertificateAsksUser() {
		assertTrue(receive(SslError.SSL_UNTRUSTED, AlertDialog.BUTTON_POSITIVE).wasProceedCalled());
		assertTrue(receive(SslError.SSL_UNTRUSTED, AlertDialog.BUTTON_NEGATIVE).wasCancelCalled());
		// Dismissing the dialog without choosing a button must count as refusal, cancelling the
		// request.
		assertTrue(receive(SslError.SSL_UNTRUSTED, 0).wasCancelCalled());
	}
}
