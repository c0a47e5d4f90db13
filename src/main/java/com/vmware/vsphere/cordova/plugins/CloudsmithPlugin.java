/*
 * Swaps in a CloudsmithWebViewClient as the web view's client when the plugin starts, so that
 * client, not the default one, handles certificate errors for the Cordova web view.
 */
package com.vmware.vsphere.cordova.plugins;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CloudsmithPlugin extends CordovaPlugin {

	private static final String TAG = "CloudsmithPlugin";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		LOG.d(TAG, "Replacing default Cordova implementation for SSL verification");

		// Both casts assume the system web view engine is in use; with any other engine they throw
		// ClassCastException.
		SystemWebView systemWebView = (SystemWebView) webView.getView();
		SystemWebViewEngine engine = (SystemWebViewEngine) webView.getEngine();
		CloudsmithWebViewClient client = new CloudsmithWebViewClient(engine);

		webView.clearCache();
		systemWebView.setWebViewClient(client);
	}

}
