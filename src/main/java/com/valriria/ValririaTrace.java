/*
 * Reports an app event to a remote endpoint, keyed by two caller-supplied ids and the device's
 * advertising id. send checks its inputs and the network state on the calling thread. A background
 * thread then fetches the advertising id and posts the three values as a form body through
 * post_getRCode, logging whether the server answered HTTP 200. post_getRCode returns the status
 * code and the response text together as a two-element string array.
 */
package com.valriria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ValririaTrace {
	public static void send(final Context context, final String gameId, final String applyId) {
		// Null ids throw here; empty ids only log a warning and skip the report.
		if(gameId.isEmpty() || applyId.isEmpty()) {
			Log.w("ValririaTrace", "Please enter your id.");
			return;
		}
		
		// Checked before the thread starts, so no thread is created when there is no connected
		// network.
		if(!connectable(context)) {
			Log.w("ValririaTrace", "Connection error.");
			return;
		}
		
		// Fetching the advertising id blocks, so the lookup and the POST run off the calling
		// thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String uuid = "";
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);		            
		            uuid = adInfo.getId();
		        } catch (NoClassDefFoundError e) {
		            Log.w("ValririaTrace", "Class Not Found : com.google.android.gms.ads.identifier.AdvertisingIdClient.");
		        } catch (Exception ex) {
		        	if(ex.getMessage() != null)
		        		Log.w("ValririaTrace", ex.getMessage());
		        	else
		        		ex.printStackTrace();
		        }
		        
		        // uuid stays empty when the lookup threw, so no request is sent without an
		        // advertising id.
		        if(!uuid.isEmpty()) {
		        	// For example, ids "g1" and "a2" with uuid "u3" give
		        	// GAME_ID=g1&APPLY_ID=a2&UUID=u3.
		        	String DataStr = "GAME_ID=" + gameId + "&APPLY_ID=" + applyId + "&UUID=" + uuid;
					String[] STATUS = post_getRCode("https://www.sample-ads.example/portal/analysis/openreturn/", DataStr);
					// A failed request yields 0, or -1001 on a timeout, so it also takes the error
					// branch.
					if (Integer.parseInt(STATUS[0]) != HttpURLConnection.HTTP_OK) {
						Log.w("ValririaTrace", "Connection error.");
					}
					else {
						Log.i("ValririaTrace", "Connection success");
					}
		        }
		        else {
		        	Log.w("ValririaTrace", "Fail to get advertising id.");
		        }
			}
		}).start();
	}
	
	private static boolean connectable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		if(netInfo != null && netInfo.isConnected())
			return true;
		else
			return false;
	}

	private static String[] post_getRCode(String url, String data) {
		String str = "";
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		int responseCode = 0;
		
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// Content-Length must be the UTF-8 byte count, which differs from the character count
			// for multi-byte text.
			byte[] b = data.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(b.length));
			urlConnection.connect();
			
			DataOutputStream osw = new DataOutputStream(urlConnection.getOutputStream());
			osw.write(b); 
			osw.flush();
			osw.close();
			
			responseCode = urlConnection.getResponseCode();
			// getInputStream throws for error statuses such as 4xx, so the catch reads the body
			// from the error stream instead.
			try {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String lines;
				while ((lines = reader.readLine()) != null) {
					str += lines;
				}
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				String lines;
				while ((lines = reader.readLine()) != null) {
					str += lines;
				}
				if (reader != null)
					reader.close();
			}
			urlConnection.disconnect();
		} catch (SocketTimeoutException e) {
			 // marks a timed-out request
			 responseCode = -1001;
		} catch (Exception e) {
			 if(e.getMessage() != null)
		        	Log.w("ValririaTrace", e.getMessage());
		        else
		        	e.printStackTrace();
		} finally {
			// This covers exits by exception; closing again after a normal exit does no harm.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) 
				urlConnection.disconnect();
		}
		
		// A 200 reply with body "ok" returns {"200", "ok"}; a connect timeout returns {"-1001",
		// ""}.
		return new String[] { String.valueOf(responseCode), str };
	}
}
