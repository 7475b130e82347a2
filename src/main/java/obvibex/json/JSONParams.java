/*
 * Bundles a target URL with an ordered list of name-value pairs, so one object can be the single
 * execute argument.
 */
package obvibex.json;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The URL and the parameters of one request, handed to GETclient or POSTclient.
 */
public class JSONParams {
	String url;
	ArrayList<NameValuePair> data;
	
	public JSONParams(String url, ArrayList<NameValuePair> data) {
		this.url = url;
		this.data = data;
	}
}
