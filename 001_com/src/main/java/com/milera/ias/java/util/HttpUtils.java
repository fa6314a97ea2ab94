/*
 * Sends one asynchronous GET with OkHttp to a fixed URL and prints the response. get returns at
 * once, and the callback runs later on an OkHttp thread. onFailure is empty, so a failed request
 * prints nothing.
 */
package com.milera.ias.java.util;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpUtils {
	 public static void get() {
		 OkHttpClient client = new OkHttpClient();  

		 Request request = new Request.Builder()  
		                .url("http://service.example/?r=down/list&b=qy001")  
		                .build();  
		 
		 client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				System.out.println("response = " + response.toString());
				System.out.println("response = " + response.body().toString());
				// string() reads and consumes the body, so the body can be read this way only
				// once.
				System.out.println("response = " + response.body().string());
			}
			
			@Override
			public void onFailure(Request failedRequest, IOException e) {
			}
		});

	 }
}
