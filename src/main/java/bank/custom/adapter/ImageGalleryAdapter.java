/*
 * Feeds a Gallery with one full-size view per URL in urls. For a URL ending in .gif, getView
 * returns a new GifView. That view takes the bytes from the shared cache or downloads them on a
 * background thread, decodes them into a Movie, and redraws itself continuously to loop the
 * animation centred. For any other URL it returns an ImageView, reused from convertView when one
 * is given, with only its layout and background set.
 */
package bank.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class ImageGalleryAdapter extends BaseAdapter {
   
 private ArrayList<String> urls;
 /**
  * Keyed by URL and shared by every GifView. Soft references let the runtime free the bytes under
  * memory pressure; a freed entry leaves that view's movie null, because the key is still present
  * and no download starts.
  */
 private HashMap<String, SoftReference<byte[]>> cache;
 private Context context;
 private Activity activity;
 protected LayoutInflater inflater;
 
 public ImageGalleryAdapter(LayoutInflater inflater,ArrayList<String> urls,Context context,Activity activity) {
  this.urls = urls;
  this.context=context;
  this.activity=activity;
  this.inflater=inflater;
  this.cache = new HashMap<String, SoftReference<byte[]>>();
 }
 @Override
 public final int getCount() {
  return urls.size();
 }
 @Override
 public final Object getItem(int arg0) {
  return urls.get(arg0);
 }
 @Override
 public final long getItemId(int arg0) {
  return arg0;
 }
  @Override
  public final View getView(final int position, View convertView, ViewGroup arg2) {
   ImageView cachedImage = null;
   View viewdemo=null;
   String url = (String) getItem(position);
   if (convertView == null) {
    cachedImage = new ImageView(activity);
    viewdemo=cachedImage;
   } else {
    cachedImage=(ImageView)convertView;
    viewdemo=cachedImage;
   }
   // The test trims and lowercases first, so " Photo.GIF " counts as a GIF; the GifView then
   // replaces the ImageView, which is not returned.
   if(url.trim().toLowerCase().endsWith(".gif")){
    GifView gv = new GifView(context,url);
    gv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
    gv.setBackgroundColor(Color.parseColor("#86222222"));
    viewdemo=gv;
   }else{
    cachedImage.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
    cachedImage.setBackgroundColor(Color.parseColor("#86222222"));
   }
   return viewdemo;
  }
  final class GifView extends View {
	  private URL gifUrl = null;
	   private InputStream stream;
	   /** Each GifView decodes into and draws its own Movie, from its own start time. */
	   private Movie movie;
	   private long startTime;
	   
	     public GifView(Context context,final String url) {
	    	 super(context);
	    		//在缓存中获取gif数据
		        if(cache.containsKey(url)){
		         byte[] data = cache.get(url).get();
		         if(data != null){
		          movie = Movie.decodeByteArray(data, 0, data.length);
		         }
		        }else{
		         // Downloaded off the main thread, which may not use the network.
		         new Thread(new Runnable() {
		          @Override public void run() {
		           try{
		            gifUrl = new URL(url);
		            stream = gifUrl.openConnection().getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(stream);
		            // Reads from the raw stream; bis only wraps it, so closing bis closes the
		            // connection's stream.
		            byte[] data = readStream(stream);
		            movie = Movie.decodeByteArray(data, 0, data.length);
		            bis.close();
		            if(data != null){
		             // Bytes enter the cache only after a download, under the same URL string the
		             // constructor looks up.
		             cache.put(url+"", new SoftReference<byte[]>(data));
		            }
		            // Uses postInvalidate because this runs off the UI thread; the call triggers
		            // the first onDraw that has a movie.
		            postInvalidate();
		           } catch (MalformedURLException e) {
		            e.printStackTrace();
		           } catch (IOException e) {
		            e.printStackTrace();
		           }
		          }
		         }).start();
		        }
		    }
	     private byte[] readStream(InputStream inStream) {
	   	   ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
	   	   byte[] buffer = new byte[1024];
	   	   int len = -1;
	   	   try {
	   	    // Copies in 1024-byte chunks until read returns -1; an IOException mid-stream returns
	   	    // the bytes read so far.
	   	    while((len = inStream.read(buffer, 0, buffer.length)) != -1 ){
	   	     outSteam.write(buffer, 0, len);
	   	     outSteam.flush();
	   	    }
	   	   } catch (IOException e) {
	   	    e.printStackTrace();
	   	   }

	   	   return outSteam.toByteArray();
	   	  }
	     @Override
	     public final void onDraw(Canvas canvas) {
	      long now = SystemClock.uptimeMillis();
	      // startTime is set on the first draw, even before the movie arrives, so the loop's clock
	      // starts when the view is first drawn.
	      if(startTime == 0) {//第一次播放
	       startTime = now;
	      }
	      if(movie != null){
	       int dur = movie.duration();
	       // A duration of zero or less falls back to 1500 ms, so the modulo below never divides
	       // by zero.
	       if(dur <= 0){
	        dur = 1500;
	       }
	       // Gives the position within the loop: if drawing started at 10000 ms and it is now
	       // 13700 ms with a duration of 1500, then 3700 % 1500 = 700 ms.
	       int relTime = (int) ((now - startTime) % dur);
	       movie.setTime(relTime);
	       //居中显示
	       int w = (getWidth() - movie.width())/2;
	       // Offsets that centre the frame: a 400-pixel-wide view and a 100-pixel-wide movie put
	       // the left edge at 150.
	       int h = (getHeight() - movie.height())/2;
	       movie.draw(canvas, w, h);
	       // Asks for the next frame at once, so the view keeps redrawing for as long as it has a
	       // movie.
	       invalidate();
	      }
	     } 
  }
}
