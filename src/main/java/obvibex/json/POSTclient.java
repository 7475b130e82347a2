/*
 * Sends an HTTP POST with a UTF-8 form-encoded body off the UI thread and passes the parsed JSON
 * reply to a JSONListener. The task flow matches GETclient: onPreExecute shows a spinner that
 * cannot be cancelled, doInBackground calls the static connect with the first JSONParams, and
 * onPostExecute hands the result to the listener and dismisses the spinner. GETclient also uses
 * convertStreamToString to read its response body. connect maps each failure to a JSON object with
 * success false and a fixed code.
 */
package obvibex.json;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class POSTclient extends AsyncTask<JSONParams, Void, JSONObject>{
	JSONListener jsonListener;
	Context curContext;
	ProgressDialog progressDialog;
	String msg;
	
	// Constructor con el listener y el contexto.
	public POSTclient(Context curContext, JSONListener jsonListener) {
		this.jsonListener = jsonListener;
		this.curContext = curContext;
	}
	
	public POSTclient(Context curContext, JSONListener jsonListener, int msgId) {
		this.jsonListener = jsonListener;
		this.curContext = curContext;
		this.msg = this.curContext.getString(msgId);
	}
	  
	  /**
	   * Reads the stream line by line and adds a newline after each line, so "a\r\nb" becomes
	   * "a\nb\n". Bytes are decoded with the platform default charset. On a read error it returns
	   * what it has read so far, and it closes the stream itself.
	   */
	  public static String convertStreamToString(InputStream is) {
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    try {
		      while ((line = reader.readLine()) != null) {
		        sb.append(line + "\n");
		      }
		    } catch (IOException e) {
		      e.printStackTrace();
		    } finally {
		      try {
		        is.close();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		    }
		    return sb.toString();
		  }
	
	/**
	 * Blocks on the network and returns null if the response has no entity; otherwise it returns
	 * the parsed reply or an error object, so callers must handle both null and success false.
	 */
	public static JSONObject connect (String url, ArrayList<NameValuePair> data) throws JSONException
	  {
		JSONObject json = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpPost httpPost;
	    
		try {
			httpPost = new HttpPost(url);
			// The pairs become a UTF-8 form-encoded body; naming that charset is why
			// UnsupportedEncodingException is caught.
			httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
	    	HttpEntity resEntity = response.getEntity();
	    	
	    	if (resEntity == null) return null;
    	    	// Get the server response
	        InputStream instream = resEntity.getContent();
	        String cadena = POSTclient.convertStreamToString(instream);
	        json = new JSONObject(cadena);
	    	 //Close the connection
	        instream.close();
		} catch (SocketTimeoutException e) {
			// The specific IOException subclasses come before IOException itself, which Java
			// requires for them to be reachable.
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_001\"}");
			return json;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();			
			json = new JSONObject("{success: false, code:\"json_error_code_002\"}");
			return json;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_003\"}");
			return json;
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_004\"}");
			return json;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_005\"}");
			return json;
		} catch (UnknownHostException e){
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_006\"}");
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_007\"}");
			return json;
		}catch (IOException e) {
			e.printStackTrace();
			json = new JSONObject("{success: false, code:\"json_error_code_008\"}");
			return json;
	    } finally {
			// Shuts the client down on success, on error and on the null-entity return alike.
			httpClient.getConnectionManager().shutdown();
	    }

		// This line is reached only on success, since every catch returns and a null entity
		// returns early.
		return json;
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
		String url = jParams[0].url;
		ArrayList<NameValuePair> data = jParams[0].data;
		
		try {
			// A JSONException can only reach here from building an error literal, and it leaves
			// the listener with null.
			return connect(url, data);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
    protected void onPostExecute(JSONObject json) {
        // Runs on the UI thread; the dialog created in onPreExecute is dismissed only after the
        // listener returns.
        jsonListener.onRemoteCallComplete(json);
        this.progressDialog.dismiss();
    }
}
