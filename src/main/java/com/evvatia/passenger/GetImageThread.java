/*
 * Downloads an image on its own thread and hands it to a Handler as an UpdateImage for the
 * ImageView. On any exception it posts one with a null bitmap instead. With no handler the result
 * is dropped.
 */
package com.evvatia.passenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetImageThread extends Thread {

	private String imageUrl;
	private ImageView imageView;
	private Handler mHandler;
	
	public GetImageThread(ImageView iv, String url, Handler h){
		super();
		imageView = iv;
		imageUrl = url;
		mHandler = h;
	}
	
	@Override
	public void run(){
		Bitmap image;
		HttpURLConnection con = null;
		
		try{
			URL url = new URL(imageUrl);
			con = (HttpURLConnection)url.openConnection();
			con.setUseCaches(true);
			InputStream is = con.getInputStream();
			// decodeStream yields null for data it cannot decode, so a successful fetch may still
			// post a null bitmap.
			image = BitmapFactory.decodeStream(is);

			// Queue the update
			if (mHandler != null)
				mHandler.post(new UpdateImage(imageView, image));
		}
		catch (Exception e){
			if (mHandler != null)
				mHandler.post(new UpdateImage(imageView, null));
			
			e.printStackTrace();
		} finally{
			if (con != null){
				con.disconnect();
			}
		}
		
	}
}
