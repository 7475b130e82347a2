/*
 * Sends an HTTP GET off the UI thread and passes the parsed JSON reply to a JSONListener.
 * onPreExecute shows a spinner that cannot be cancelled, using the message resolved in the
 * constructor. doInBackground then calls the static connect with the first JSONParams, and
 * onPostExecute hands the result to the listener and closes the spinner. connect adds the
 * form-encoded pairs to the URL and reads the body with POSTclient.convertStreamToString. It turns
 * each transport or parse failure into a small JSON object with success false and a fixed code.
 */
package obvibex.json;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GETclient extends AsyncTask<JSONParams, Void, JSONObject>{
	JSONListener jsonListener;
	Context curContext;
	ProgressDialog progressDialog;
	String msg;
	
	// Constructor con el listener y el contexto.
	public GETclient(Context curContext, JSONListener jsonListener, int msgId) {
		this.jsonListener = jsonListener;
		this.curContext = curContext;
		// The string resource is resolved once here, so onPreExecute only needs the stored text.
		this.msg = this.curContext.getString(msgId);
	}
	
	protected static String addParamsToUrl(String url, ArrayList<NameValuePair> data){
		// Testeo para ver si termina ya con ?
		if (url.endsWith("?") == false){
			url = url + "?";
		}
		
		String paramString = URLEncodedUtils.format(data, "UTF-8");
		
		url = url + paramString;
		
		return url;
	}
	
	/**
	 * Blocks on the network, so it must run off the UI thread; it returns null when the response
	 * has no entity, and otherwise a parsed object or an error object.
	 */
	public static JSONObject connect (String url, ArrayList<NameValuePair> data) throws JSONException
	  {
		url = addParamsToUrl(url, data); // add params to the URL
		
		HttpClient httpclient = new DefaultHttpClient();	        
	    HttpGet request = new HttpGet(url);	    
        HttpResponse response;
        
		JSONObject jObject;
		
		try {
	        response = httpclient.execute(request);
	        HttpEntity resEntity = response.getEntity();
	        
	    	if (resEntity == null) return null;
    	    	// Get the server response
	        InputStream instream = resEntity.getContent();
	        String cadena = POSTclient.convertStreamToString(instream);
	        
	        jObject = new JSONObject(cadena);
	    	 //Close the connection
	        instream.close();
	        return jObject;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// The error literals rely on org.json accepting unquoted keys; building them is what
			// can throw the declared JSONException.
			jObject = new JSONObject("{success: false, code:\"json_error_code_001\"}");
			return jObject;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();			
			jObject = new JSONObject("{success: false, code:\"json_error_code_002\"}");
			return jObject;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_003\"}");
			return jObject;
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_004\"}");
			return jObject;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_005\"}");
			return jObject;
		} catch (UnknownHostException e){
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_006\"}");
			return jObject;
		} catch (JSONException e) {
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_007\"}");
			return jObject;
		}catch (IOException e) {
			e.printStackTrace();
			jObject = new JSONObject("{success: false, code:\"json_error_code_008\"}");
			return jObject;
	    } finally {
			// Runs on every exit, including the null-entity return, so each call shuts down its
			// own client's connections.
			httpclient.getConnectionManager().shutdown();
	    }
	}//connect
	
	public void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.curContext);
		this.progressDialog.setMessage(this.msg);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.show();
	}
	
 
	@Override
	protected JSONObject doInBackground(JSONParams... jParams) {
		// Only the first JSONParams is read; any further ones are ignored.
		String url = jParams[0].url;
		ArrayList<NameValuePair> data = jParams[0].data;
		
		try {
			return connect(url, data);
		} catch (JSONException e) {
			e.printStackTrace();
			// The listener then receives null, the same as for a response with no entity.
			return null;
		}
	}
	 
	 // After completing background task Dismiss the progress dialog
	@Override
    protected void onPostExecute(JSONObject json) {
        // The listener is called before the spinner is dismissed, and both run on the UI thread.
        jsonListener.onRemoteCallComplete(json);
        this.progressDialog.dismiss();
    }
}
