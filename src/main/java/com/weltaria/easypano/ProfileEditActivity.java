/*
 * Lets the signed-in user edit profile fields, pick a location on a map and change the head photo,
 * then uploads everything in one save. onCreate fills the text views from the current user, wires
 * each field row to TextEditActivity and the head row to a popup dialog offering camera or album.
 * Every child activity answers through onActivityResult, which writes into the text views, the
 * user's coordinates or headBitmap. ProfileSaveTask later reads those same views and headBitmap,
 * so the screen itself is the state shared between editing and saving; a successful save stores
 * the user under CUR_USER and finishes the activity.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class ProfileEditActivity extends CommonActivity{
	private Handler handler=new Handler();
	@InjectView(R.id.profile_head)
	private LinearLayout userHead;
	@InjectView(R.id.profile_username)
	private LinearLayout profileName;
	@InjectView(R.id.profile_country)
	private LinearLayout profileCountry;
	@InjectView(R.id.profile_descr)
	private LinearLayout profileDescr;
	@InjectView(R.id.profile_location)
	private LinearLayout location;
	@InjectView(R.id.head)
	private ImageView headImage;
	@InjectView(R.id.location)
	private TextView locationText;
	@InjectView(R.id.country)
	private TextView countryText;
	@InjectView(R.id.state)
	private TextView stateText;
	@InjectView(R.id.address)
	private TextView addressText;
	@InjectView(R.id.zipcode)
	private TextView zipCodeText;
	@InjectView(R.id.mobile)
	private TextView mobileText;
	@InjectView(R.id.nickname)
	private TextView nicknameText;
	@InjectView(R.id.descr)
	private TextView descrText;
	@InjectView(R.id.city)
	private TextView cityText;
	@InjectView(R.id.dlg)
	private LinearLayout dlg;
	@InjectView(R.id.dlg_bg)
	private LinearLayout dlgBg;
	@InjectView(R.id.camera)
	private Button camera;
	@InjectView(R.id.alburm)
	private Button alburm;
	@InjectView(R.id.cancel)
	private Button cancel;
	@InjectView(R.id.done)
	private Button done;
	/**
	 * Fixed path on external storage that the album crop is asked to write into and the
	 * SELECT_PICTURE branch reads back; it is set in onCreate before any click can use it.
	 */
	private File tempFile;
	/**
	 * New head photo waiting to be uploaded; when it is non-null the next save sends it as a file.
	 * It is recycled before being replaced, after a successful upload and in onDestroy.
	 */
	private Bitmap headBitmap;
	private Uri selectedUri;
	@Inject
	private IAccountService accountService;
	/**
	 * Request codes for startActivityForResult; the text rows use their own row view ids as
	 * request codes instead, so their results reach the default branch of onActivityResult only
	 * while those ids differ from 1, 2 and 5.
	 */
	private  static final int MAP=1;
	private static final int CAMERA=2;
	public static final int SELECT_PICTURE=5;
	/**
	 * Makes row trId open TextEditActivity preloaded with the text of view labelId, passing textId
	 * so the editor's result names the view to update; trId doubles as the request code. While the
	 * photo dialog is open, a tap on the row only closes the dialog, so the first tap outside it
	 * acts as a dismiss.
	 */
	private void initTextEdit(final int trId,final int labelId,final int textId)
	{
		LinearLayout tr=(LinearLayout)findViewById(trId);
		final TextView label=(TextView)findViewById(labelId);
		tr.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(dlg.getVisibility()==View.VISIBLE)
				{
					dlg.setVisibility(LinearLayout.INVISIBLE);
					dlgBg.setVisibility(LinearLayout.INVISIBLE);
				}
				else
				{
					Intent intent=new Intent(ProfileEditActivity.this,TextEditActivity.class);
					intent.putExtra("text", label.getText().toString());
					intent.putExtra("textId", textId);//ID of the text label
					ProfileEditActivity.this.startActivityForResult(intent, trId);
				}
			}
		});
	}
	
	/**
	 * Frees the pixel memory of a photo that was never uploaded; clearing the field keeps later
	 * code from touching a recycled bitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap=null;
		}
	}
	
	  /**
	   * initUserInfo runs after setContentView because it writes into views from that layout.
	   */
	  public void onCreate(Bundle icicle) {
		        super.onCreate(icicle);
		        setContentView(R.layout.profile_edit);
		        this.initBack();
		        initUserInfo();
		        // the cropped album image is written to this file
		        
		        tempFile = new File(Environment.getExternalStorageDirectory() + "/EasyPano/temp.jpg");
		        // The head row only shows the dialog and its dimmed background; the camera, album
		        // and cancel buttons each hide both again.
		        userHead.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						 dlg.setVisibility(View.VISIBLE); 
						 dlgBg.setVisibility(View.VISIBLE);
					}
				});
		        // Each call pairs a row, the title view whose text seeds the editor, and the value
		        // view the result is written back to.
		        initTextEdit(R.id.profile_username,R.id.username_title,R.id.nickname);
		        initTextEdit(R.id.profile_descr,R.id.descr_title,R.id.descr);
		        initTextEdit(R.id.profile_country,R.id.country_title,R.id.country);
		        initTextEdit(R.id.profile_state,R.id.state_title,R.id.state);
		        initTextEdit(R.id.profile_city,R.id.city_title,R.id.city);
		        initTextEdit(R.id.profile_address,R.id.address_title,R.id.address);
		        initTextEdit(R.id.profile_zipcode,R.id.zipcode_title,R.id.zipcode);
		        initTextEdit(R.id.profile_mobile,R.id.mobile_title,R.id.mobile);
		        // Same dismiss-or-open behaviour as the text rows; the map's answer arrives under
		        // request code MAP.
		        location.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(dlg.getVisibility()==View.VISIBLE)
						{
							dlg.setVisibility(LinearLayout.INVISIBLE);
							dlgBg.setVisibility(LinearLayout.INVISIBLE);
						}
						else
						{
						Intent it=new Intent(ProfileEditActivity.this, LocationMapActivity.class);
						ProfileEditActivity.this.startActivityForResult(it, MAP);
						}
					}
				});
		        camera.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						dlg.setVisibility(LinearLayout.INVISIBLE);
						dlgBg.setVisibility(LinearLayout.INVISIBLE);
						// The capture intent carries no output file, so the photo comes back as
						// the small bitmap in the returned extras under data, which the CAMERA
						// branch reads.
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ProfileEditActivity.this.startActivityForResult(i,CAMERA);
					}
				});
		        alburm.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						selectedUri = null;
						
				        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				        intent.setType("image/*");
				        // Asks the picker to crop to a 1:1 square and write a JPEG to tempFile.
				        // The SELECT_PICTURE branch reads that file, not the returned Intent.
				        intent.putExtra("crop", "true");
				        intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("output", Uri.fromFile(tempFile));
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
						
						ProfileEditActivity.this.startActivityForResult(
								Intent.createChooser(intent, ProfileEditActivity.this.getResources().getString(R.string.Photos)), 
								ProfileEditActivity.SELECT_PICTURE);	
					}
				});

		        cancel.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dlg.setVisibility(LinearLayout.INVISIBLE); 
						dlgBg.setVisibility(LinearLayout.INVISIBLE);
					}
				});
		        // ProfileSaveTask gets no arguments; it reads the view texts and headBitmap itself
		        // when it runs.
		        done.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						new ProfileSaveTask(ProfileEditActivity.this).execute();
					}
				});

	        }

	    /**
	     * Turns a missing user field into an empty string and returns any other value unchanged.
	     */
	    private String gets(String s)
	{
		if(s==null)
		{
			return "";
		}
		else
		{
			return s;
		}
	}
	/**
	 * Seeds the editable views from the current user, whose fields are read without a null check,
	 * so a user must be cached here. The photo is requested through the shared ImageLoader under
	 * the Photo key, the same key the save refreshes.
	 */
	private void initUserInfo(){
		User user = ProfileEditActivity.this.getCurUser();
        countryText.setText(gets(user.getCountry()));
        stateText.setText(gets(user.getState()));
        addressText.setText(gets(user.getAddress()));
        zipCodeText.setText(gets(user.getZipCode()));
        mobileText.setText(gets(user.getMobile()));
        nicknameText.setText(gets(user.getNickName()));
        descrText.setText(gets(user.getIntro()));
        cityText.setText(gets(user.getCity()));
		ImageLoader.getInstance().loadImage("Photo", user.getPhoto(), new ImageLoadCallback(headImage));
	}
	    @Override
	    protected void onActivityResult(int requestCode,
	            int resultCode, Intent data) {
	    	super.onActivityResult(requestCode,resultCode,data);
	    	// extras stays null when the child returned no Intent; the MAP and CAMERA branches
	    	// check for that, while the default branch relies on result code 1001 arriving with an
	    	// Intent.
	    	Bundle extras=null;
	    	if(data!=null)
	    	{
	    		extras = data.getExtras();
	    	}
	    	Log.e("Result", resultCode+" "+extras);
	    	switch(requestCode)
	    	{
	    	case MAP:	    		
		    	Log.i("LOCATIONMAP", "map selected ");
		    	Geocoder gc = new Geocoder(ProfileEditActivity.this, Locale.getDefault());
	    		if(extras!=null)
		    	{
	    		   
	    		
	    		// The map returns integer microdegrees; dividing by 1E6 gives degrees, e.g.
	    		// 31230416 becomes 31.230416.
	    		int lat=extras.getInt("location_lat");
	    		int lon=extras.getInt("location_lon");
	    		
	    		double latitude=lat/1E6;
	    		double longitude=lon/1E6;
		    		try {
						// Up to 8 addresses are requested but only the first is used: country,
						// locality and sublocality fill the country, state and city views.
						// Coordinates are stored on the user only when an address was found, and
						// any geocoder exception leaves views and user unchanged.
						List<Address> addList = gc.getFromLocation(latitude, longitude, 8);
						if (addList != null && addList.size() > 0) {
						 Address add = addList.get(0);
						 countryText.setText(add.getCountryName());
						 stateText.setText(add.getLocality());		            
						 cityText.setText(add.getSubLocality());
						 User user = ProfileEditActivity.this.getCurUser();					        
							// gisX holds longitude and gisY latitude; ProfileSaveTask sends both
							// as strings.
							user.setGisX(longitude);
							user.setGisY(latitude);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
	    		break;
	    		case CAMERA:	    			
	    			// Without extras, as after a cancelled capture, the previous photo stays
	    			// shown.
	    			if(extras!=null)
	    			{
	    				// The old bitmap is recycled before being replaced so only one pending
	    				// photo holds memory.
	    				if(headBitmap!=null)
	    					headBitmap.recycle();
	    				headBitmap=(Bitmap)extras.get("data");
	    				headImage.setImageBitmap(headBitmap);
	    			}
	    		break;
	    		// The cropped file is loaded only when the pick was not cancelled.
	    		case SELECT_PICTURE:
	    			if(resultCode!=RESULT_OK)
	    				break;
	    			if(headBitmap!=null)
	    				headBitmap.recycle();
	    			headBitmap=this.loadBitmap(Uri.fromFile(tempFile));
	    			headImage.setImageBitmap(headBitmap);
	    		break;
	    		default:
	    			// 1001 marks a finished text edit; the extras carry the view id given in
	    			// initTextEdit plus the new value, so this one branch serves all eight rows.
	    			if(resultCode==1001)
	    			{
	    				int textId=extras.getInt("textId");
	    				TextView text=(TextView)findViewById(textId);
	    				Log.e("Result", textId+" "+extras.getString("value"));
	    				text.setText(extras.getString("value"));
	    			}
	    			break;
	    	}

	        } 

	/**
	 * Builds the form from the current view texts and the user's coordinates, uploads it with the
	 * photo when headBitmap is set, and on success copies the texts into the cached user and
	 * closes the screen. Being static, it reaches the activity only through the target handed to
	 * doTask.
	 */
	static class ProfileSaveTask extends NetworkWeakAsyncTask<Object, Void, Void, ProfileEditActivity>
	{
		public ProfileSaveTask(ProfileEditActivity target)
		{
			super(target);
		}
		@Override
		protected Void doTask(ProfileEditActivity target, Object... arg) {
			User user = target.getCurUser();
        	Map<String, Object> account = new HashMap<String, Object>();
        	account.put("NickName", target.nicknameText.getText().toString());
        	account.put("Country", target.countryText.getText().toString());
        	account.put("State", target.stateText.getText().toString());
        	account.put("City", target.cityText.getText().toString());
        	account.put("Address", target.addressText.getText().toString());
        	account.put("ZipCode", target.zipCodeText.getText().toString());
        	account.put("Mobile", target.mobileText.getText().toString());
        	account.put("Intro", target.descrText.getText().toString());
        	// Coordinates go out as strings, or as null when no location was ever chosen.
        	account.put("gisX",user.getGisX()==null?null:user.getGisX().toString());
        	account.put("gisY",user.getGisY()==null?null:user.getGisY().toString());
        	IResult result;

			if(target.headBitmap!=null)
        	{
				    
	        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	        	// JPEG at quality 65; the same bytes are put into the image cache after success,
	        	// so the cache entry for the new URL matches what was uploaded.
	        	target.headBitmap.compress(Bitmap.CompressFormat.JPEG, 65, buffer);
	        	FormFile head = new FormFile("", buffer.toByteArray(), "PhotoData");
	        	result = target.accountService.updateAccount(target.getCurUser().getAccountId(), account, head);
	        	if(result.isSuccess())
	        	{
	        		// The server's answer supplies the new photo URL, which replaces the user's
	        		// before the cache is refreshed under it.
	        		user.setPhoto(result.getData().getUrl("Photo"));
	        		ImageLoader.getInstance().refreshCache("Photo", user.getPhoto(), buffer.toByteArray());
	        		// The bitmap is released once it is sent; after a failure it stays shown and is
	        		// sent again by the next save.
	        		target.headBitmap.recycle();
	        		target.headBitmap=null;
	        	}
        	}
			else
			{
				result = target.accountService.updateAccount(target.getCurUser().getAccountId(), account);
			}
        	// With a null or failed result the screen stays open and the user's text fields stay
        	// unchanged.
        	if(result!=null)
        	{
        		// Only after a successful update are the view texts copied into the user, so a
        		// failed save leaves the cached profile as it was.
        		if(result.isSuccess())
        		{
        			user.setCountry(target.countryText.getText().toString());
        			user.setNickName(target.nicknameText.getText().toString());
        			user.setState(target.stateText.getText().toString());
        			user.setCity(target.cityText.getText().toString());
        			user.setAddress(target.addressText.getText().toString());
        			user.setZipCode(target.zipCodeText.getText().toString());
        			user.setMobile(target.mobileText.getText().toString());
        			user.setIntro(target.descrText.getText().toString());
        			target.putMemory("CUR_USER", user);
        			target.finish();
        		}
        	}
        	return null;

		}
	}
	/**
	 * Pause and resume are reported to MobclickAgent in pairs, matching the activity lifecycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	

}
