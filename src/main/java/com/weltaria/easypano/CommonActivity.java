/*
 * Base activity with the helpers the screens share: view lookups, bitmap decoding, dialogs and
 * toasts, time formatting, e-mail checking, and access to the injected memory channel. The memory
 * channel holds session state under string keys, with the current user under CUR_USER. Writing
 * that key through putMemory also sets the userStatusChanged flag, which isUserStatusChanged reads
 * back. The handler is created with the activity, so work posted to it from a worker, as toast
 * does, runs on the activity's thread.
 */
package com.weltaria.easypano;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.IMemoryChannel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.activity.RoboActivity;

public class CommonActivity extends RoboActivity {
	
	/**
	 * The static formatters are shared by every activity. format handles full timestamps with
	 * seconds, format2 parses minute-precision times, and format3 and format4 are the short
	 * display forms.
	 */
	protected static Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected static Format format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	protected static Format format3 = new SimpleDateFormat("MM-dd HH:mm");
	protected static Format format4 = new SimpleDateFormat("yyyy-MM-dd");
	
	@Inject 
	private IMemoryChannel memoryChannel; 
	
	final Handler handler = new Handler();
	
	private boolean userStatusChanged = false;
	
	protected Button getButton(int id) {
		return (Button) findViewById(id);
	}

	protected EditText getEditText(int id) {
		return (EditText) findViewById(id);
	}
	
	/**
	 * Decodes a raw resource at full size (sample size 1) as RGB_565, two bytes per pixel. The
	 * stream is closed even if decoding throws.
	 */
	protected Bitmap loadBitmap(int drawableId) {
		InputStream is = getResources().openRawResource(drawableId);
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
	        options.inSampleSize = 1;  
	        options.inPreferredConfig = Bitmap.Config.RGB_565;  
	        return BitmapFactory.decodeStream(is, null, options); 
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
        
	}
	
	/**
	 * Reads an image from a content URI at half width and height (sample size 2). Any failure is
	 * printed and yields null, and both streams are closed in the finally block.
	 */
	public Bitmap loadBitmap(Uri uri) {  
	    Bitmap bm = null;  
	    InputStream is = null;  
	    BufferedInputStream bis = null;
	    try {  
	        BitmapFactory.Options opts = new BitmapFactory.Options();  
	        opts.inSampleSize=2;  
	        ContentResolver cr = this.getContentResolver();  
	        is = cr.openInputStream(uri);  
	        bis = new BufferedInputStream(is, 8192);  
	        bm = BitmapFactory.decodeStream(bis, null, opts);  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    } finally {  
	    	if(bis!=null) {
	    		try {
	    			bis.close();
	    		} catch(IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	if(is!=null) {
	    		try {
	    			is.close();
	    		} catch(IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }  
	    return bm;  
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * The current layout must contain a view with id back, or this throws.
	 */
	protected void initBack() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void goLogin() {
		Intent intent = new Intent(this, IndexActivity.class);
		startActivity(intent);
	}

	public void alert(String message) {
		alert("Alert", message);
	}
	
	public void alert(String message, Context ctx) {
		alert("Alert", message, ctx);
	}

	public void alert(String title, String message) {
		alert(title, message, this);
	}

	public void showMemory(){
		StringBuffer sbf = new StringBuffer();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		// availMem is in bytes, and shifting right by 10 divides by 1024, so 2097152 bytes logs as
		// 2048k.
		sbf.append("\n================Free Memory:---->").append(outInfo.availMem >> 10).append("k");
		Log.i(this.getClass().getName(), sbf.toString());
	}
	public void toast(final String message) {
		
		final Context activity = this;
		// Posted through the handler so callers on worker threads, such as the network tasks, can
		// show a toast.
		handler.post(
				new Runnable(){
					public void run(){
						Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
						toast.show();
					}
				});
		
	}

	public void alert(String title, String message, Context ctx) {

		Log.i("alert", this.toString() + " " + title + " " + message);

		Dialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create();
		
		dialog.show();
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
			
		});
	}
	
	public void exit() {
		
		// The dialog is built on the parent activity's context. Choosing Yes drops CUR_USER from
		// the memory channel and finishes this screen.
		confirm(this.getResources().getString(R.string.exist), this.getParent(), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				CommonActivity.this.remove("CUR_USER");
				CommonActivity.this.finish();
			}
		});
		
	}

	public void confirm(String message, Context ctx, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Back and outside touches do not dismiss it, so the user must pick Yes or No. No only
		// cancels the dialog.
		builder.setMessage(message).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), listener).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Server times arrive either as relative tokens or as timestamps, and the first matching check
	 * wins. A string containing h has every h replaced by the localised hours-ago text, so 3h
	 * becomes 3 plus that text; m and then s are handled the same way, and 1d and 0d become
	 * yesterday and today. Anything else is parsed as a date and shown as month-day and time in
	 * the current year, or as a full date otherwise.
	 */
	protected String convertTime(String s) {
		try {
			if (s.contains("h"))
				return s.replaceAll("h", getResources().getString(R.string.HoursAgo));
			else if (s.contains("m")) {
				return s.replaceAll("m", getResources().getString(R.string.MinutesAgo));
			} else if (s.contains("s")) {
				return s.replaceAll("s", "seconds ago");
			} else if (s.contains("1d")) {
				return s.replaceAll("1d", getResources().getString(R.string.Yesterday));
			} else if(s.contains("0d")){
				return s.replaceAll("0d", getResources().getString(R.string.Today));
			} else {
				Date d = getDate(s);
				Date now = new Date();
				
				if ( d.getYear() == now.getYear()) {
					return format3.format(d);
				} else {
					return format4.format(d);
				}
				
			}
		} catch (Exception e) {
			// Any failure above lands here, including a null date from getDate. The string is
			// parsed once more with the seconds format and rendered as a relative age; if that
			// also fails, the input is returned unchanged.
			e.printStackTrace();
			
			try {
				Date d = (Date) format.parseObject(s);
				return convertTime(d);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return s;
	}
	
	/**
	 * Tries minute precision first, then the full seconds format, and returns null when neither
	 * parses.
	 */
	protected static Date getDate(String s) {
		Date d;
		try {
			d = (Date) format2.parseObject(s);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				d = (Date) format.parseObject(s);
			} catch (Exception e2) {
				e2.printStackTrace();
				d = null;
			}
		}

		return d;

	}
	
	/**
	 * Picks the largest whole unit of the elapsed time, counting a month as 30 days. So 45 days
	 * gives 1 months ago, and 20 hours gives 20 hours ago. A time in the future or less than a
	 * second old gives an empty string.
	 */
	protected static String convertTime(Date d) {
		
		Calendar calendar = Calendar.getInstance();
		long n = calendar.getTimeInMillis();
		
		long l = d.getTime();

		int months = (int) ((n - l) / 1000 / 60 / 60 / 24 / 30);
		int days = (int) ((n - l) / 1000 / 60 / 60 / 24);
		int hours = (int) ((n - l) / 1000 / 60 / 60);
		int minutes = (int) ((n - l) / 1000 / 60);
		int seconds = (int) ((n - l) / 1000);

		if (months > 0) {
			return months + " months ago";
		} else if (days > 0) {
			return days + " days ago";
		} else if (hours > 0) {
			return hours + " hours ago";
		} else if (minutes > 0) {
			return minutes + " minutes ago";
		} else if (seconds > 0) {
			return seconds + " seconds ago";
		}
		return "";
	
	}

	protected String format(Date d) {
		return format.format(d);
	}

	protected String format(long time) {
		Date d = new Date();
		d.setTime(time);
		return format.format(d);
	}
	
	/**
	 * Uses find rather than matches, so a valid address anywhere inside the string passes, even
	 * with other text around it.
	 */
	protected boolean checkEmail(String mail) {
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);  
		Matcher m = p.matcher(mail); 
		return m.find();
	}
	
	/**
	 * The callback travels in the intent under "CALL", so a DoingActivity made again from the
	 * same intent still finds it.
	 */
	protected void doing(ICallback call, String message) {
		Intent intent = new Intent(this,DoingActivity.class);
		intent.putExtra(ICallback.CALL, call);
		intent.putExtra(DoingActivity.MESSAGE, message);
		this.startActivity(intent);
	}
	
	protected boolean isUserStatusChanged() {
		return memoryChannel.getBoolean("userStatusChanged");
	}
	
	/**
	 * Storing CUR_USER also sets userStatusChanged to true, so isUserStatusChanged reports true
	 * until setUserStatusChanged(false) is called.
	 */
	protected void putMemory(String key, Object value) {
		if(key.equals("CUR_USER")) {
			memoryChannel.put("userStatusChanged", true);
		}
		memoryChannel.put(key, value);
	}
	
	public void setUserStatusChanged(boolean userStatusChanged) {
		memoryChannel.put("userStatusChanged", userStatusChanged);
	}
	
	protected Object remove(String key) {
		return memoryChannel.remove(key);
	}
	
	protected Object getMemory(String key) {
		Log.i("getMemory",key+" "+memoryChannel.get(key));
		return memoryChannel.get(key);
	}
	
	protected ICallback getMemoryCallback(String key) {
		return memoryChannel.getCallback(key);
	}
	
	protected User getCurUser() {
		return (User) getMemory("CUR_USER");
	}
	
	/**
	 * Scans every installed package for the maps package name. Packages without a versionName are
	 * skipped, and the scan stops at the first match.
	 */
	protected boolean checkGoogleMap() {
		boolean isInstallGMap = false;
		List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0);

		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);

			if (p.versionName == null) {
				continue;
			}

			if ("com.google.android.apps.maps".equals(p.packageName)) {
				isInstallGMap = true;
				break;
			}
		}
		
		return isInstallGMap;
	}

}
