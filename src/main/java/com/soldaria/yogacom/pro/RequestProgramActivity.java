/*
 * Collects a request for a personal yoga program and sends it as a plain-text email through
 * MailerService. The form is prefilled from the stored user, and each spinner's choice is mirrored
 * into a String field. The user attaches a side photo and a front photo from the camera or the
 * gallery. The photo dialog sets one of two request flags before launching the other app, and
 * onActivityResult reads that flag to decide which slot the result fills. A filled slot means its
 * temp file under "/temp/" exists and its Uri is non-null, and sending requires both Uris. The
 * outcome arrives through a DetachableResultReceiver that is attached only between onResume and
 * onPause.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.ui.ImperialHeightFilter;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.DetachableResultReceiver;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.MailerService;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text fields are read directly when the email is built, while spinner values are read from the
 * String fields their listeners keep current.
 */
public class RequestProgramActivity extends TrackedActivity
{

	/** Tag for logging component */
	private static final String TAG = RequestProgramActivity.class.getSimpleName();
	
	/**
	 * Tells a camera result apart from a gallery result in onActivityResult, so this value must
	 * differ from SELECT_PICTURE_REQUEST.
	 */
	private final static int CAMERA_REQUEST = 1002;
	
	private final static int SELECT_PICTURE_REQUEST = 1003;
	
	private EditText mEmailField;
	
	private EditText mAgeField;
	
	private EditText mWeightField;
	
	private EditText mHeightFeetField;
	
	private EditText mHeightField;
	
	private EditText mYearsField;
	
	private EditText mWorkoutsOneField;
	
	private EditText mWorkoutsTwoField;
	
	private EditText mSurgeriesField;
	
	private EditText mCardioField;
	
	private EditText mChronicField;
	
	private EditText mInternalField;
	
	private EditText mOtherField;
	
	private EditText mMedicalField;
	
	private EditText mImproveField;
	
	private EditText mEmotionalField;
	
	private EditText mDisturbField;
	
	private EditText mMentalField;
	
	private Spinner mGenderBtn;
	
	private Spinner mLevelBtn;
	
	private Spinner mGroupBtn;
	
	private Spinner mGoalBtn;
	
	private Spinner mLengthBtn;
	
	private Spinner mProneBtn;
	
	private Spinner mHeadachesBtn;
	
	/**
	 * Tapping either photo view opens the photo dialog for that slot, and the view then shows a
	 * thumbnail of the chosen image.
	 */
	private ImageView mSidePhoto;
	
	private ImageView mFullFacePhoto;
	
	private Button mSendBtn;
	
	private String mGender;
	
	private String mLevelOfExperience;
	
	private String mPersonalOrGroupPractice;
	
	private String mGoal;
	
	private String mLength;
	
	private String mProneToFlu;
	
	private String mHeadaches;
	
	/**
	 * Marks the side slot as waiting for a camera or gallery result. Each place that sets one flag
	 * clears the other, so at most one is true. A cancelled result clears both flags, and with
	 * neither flag set a returned result is ignored.
	 */
	private boolean isSidePhotoRequest;
	
	private boolean isFrontPhotoRequest;
	
	private User mUser;
	
	private DBHelper dbHelper;
	
	private TextView mWeightMeasure;
	
	private TextView mHeightMeasure;
	
	/**
	 * Stays null until a side picture is stored in the temp file; the send button refuses to
	 * continue while it is null. Once set, it points at the temp copy and never at the gallery
	 * source.
	 */
	private Uri mSidePhotoUri;
	
	private Uri mFrontPhotoUri;
	
	/**
	 * Fixed temp file names, so a new picture for a slot overwrites the previous one. The
	 * thumbnail and preview paths are derived from these names.
	 */
	private String mSidePhotoName = "form_photo_side.png";
	
	private String mFulFacePhotoName = "form_photo_front.png";
	
	private enum PhotoType 
	{ 
		SIDE_PHOTO, 
		FRONT_PHOTO 
	}
	
	/**
	 * Created on the main thread in onCreate, so posted work runs later on that same thread, after
	 * the current click callback returns.
	 */
	private Handler mHandler;
	
	/**
	 * Rebuilt every time the photo dialog opens, because the Preview entry depends on whether the
	 * temp file exists at that moment.
	 */
	private ArrayAdapter <String> mPhotoAdapter;
	
	/**
	 * Shown when the user confirms sending, and dismissed by mEmailResultReceiver on either a sent
	 * or a failed result.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * Passed to MailerService under the "ResultReceiver" extra; its listener is set in onResume
	 * and cleared in onPause.
	 */
	private DetachableResultReceiver mEmaiStatusReceiver; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_program);
        
        mHandler = new Handler();
        mDialog = new ProgressDialog(this);
        
        // Keeps the soft keyboard hidden when the form first opens, even though many text fields
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dbHelper = DBHelper.getInstance(this);
        
        mEmaiStatusReceiver = new DetachableResultReceiver(new Handler());
        
        // Loaded once and reused. Its gender value is used directly as an index into
        // R.array.genders, so it must lie within that array's range.
        mUser = dbHelper.getUser();
        
        mEmailField = (EditText)findViewById(R.id.email);
        mAgeField = (EditText)findViewById(R.id.age);
        mWeightField = (EditText)findViewById(R.id.weight);
        mHeightField = (EditText)findViewById(R.id.height);
        mHeightFeetField = (EditText)findViewById(R.id.heightFeet);
        mYearsField = (EditText)findViewById(R.id.years);
        mWorkoutsOneField = (EditText)findViewById(R.id.workouts);
        mWorkoutsTwoField = (EditText)findViewById(R.id.workouts2);
        mSurgeriesField = (EditText)findViewById(R.id.surgeries);
        mCardioField = (EditText)findViewById(R.id.cardio);
        mChronicField = (EditText)findViewById(R.id.chronical);
        mInternalField = (EditText)findViewById(R.id.internal);
        mOtherField = (EditText)findViewById(R.id.otherIssues);
        mMedicalField = (EditText)findViewById(R.id.medical);
        mImproveField = (EditText)findViewById(R.id.improve);
        mEmotionalField = (EditText)findViewById(R.id.state);
        mDisturbField = (EditText)findViewById(R.id.disturb);
        mMentalField = (EditText)findViewById(R.id.mental);
        
        mGenderBtn = (Spinner)findViewById(R.id.gender);
        mLevelBtn = (Spinner)findViewById(R.id.level);
        mGroupBtn = (Spinner)findViewById(R.id.group);
        mGoalBtn = (Spinner)findViewById(R.id.goal);
        mLengthBtn = (Spinner)findViewById(R.id.length);
        mProneBtn = (Spinner)findViewById(R.id.prone);
        mHeadachesBtn = (Spinner)findViewById(R.id.headaches);
        
        mSidePhoto = (ImageView)findViewById(R.id.sidePhoto);
        mFullFacePhoto = (ImageView)findViewById(R.id.fullFacePhoto);
        
        mSendBtn = (Button)findViewById(R.id.sendBtn);
        
        mWeightMeasure = (TextView)findViewById(R.id.weightMeasure);
        mHeightMeasure = (TextView)findViewById(R.id.heightMeasure);
        
        // These defaults equal the entries the spinners show at their starting positions, so
        // getEmailText has a value for each field even if no listener ever fires. Gender starts
        // from the user's stored index instead of position 0.
        mGender = getResources().getStringArray(R.array.genders)[mUser.getGender()];
        mLevelOfExperience = dbHelper.getLevelNames().get(0);
        mPersonalOrGroupPractice = getResources().getStringArray(R.array.practice)[0];
        mGoal = getResources().getStringArray(R.array.program_goals)[0];
        mLength = getResources().getStringArray(R.array.length)[0];
        mProneToFlu = getResources().getStringArray(R.array.prone)[0];
        mHeadaches = getResources().getStringArray(R.array.periodicity)[0];
        
        // Age is numeric and needs String.valueOf, while weight and height are set as returned by
        // User.
        mAgeField.setText(String.valueOf(mUser.getAge()));
        mWeightField.setText(mUser.getWeight());
        
        // 1 = metric measurement system
        if(mUser.getMeasurementSystem() == 1)
        {
        	mHeightField.setText(mUser.getHeight());
        	mHeightField.setVisibility(View.VISIBLE);
        }
        else 
        {
        	// Non-metric height goes in the feet field, limited by ImperialHeightFilter. Only one
        	// height field is made visible, and getEmailText uses the same measurement-system test
        	// to pick which one to read.
        	mHeightFeetField.setText(mUser.getHeight());
        	mHeightFeetField.setVisibility(View.VISIBLE);
        	mHeightFeetField.setFilters(new InputFilter[] {new ImperialHeightFilter()});
        }
        
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.genders));
        // The level listener calls getLevelNames() again and indexes it by position, so this list
        // and later calls must return the names in the same order.
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dbHelper.getLevelNames());
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.practice));
        ArrayAdapter<String> goalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.program_goals));
        ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.length));
        ArrayAdapter<String> proneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.prone));
        ArrayAdapter<String> headachesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.periodicity));
        
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        goalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        proneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        headachesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mGenderBtn.setAdapter(genderAdapter);
        mLevelBtn.setAdapter(levelAdapter);
        mGroupBtn.setAdapter(groupAdapter);
        mGoalBtn.setAdapter(goalAdapter);
        mLengthBtn.setAdapter(lengthAdapter);
        mProneBtn.setAdapter(proneAdapter);
        mHeadachesBtn.setAdapter(headachesAdapter);
        
        mSidePhoto.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view) 
        	{
				showPhotoDialog(mSidePhotoName, PhotoType.SIDE_PHOTO);
			}
		});
        
        mFullFacePhoto.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View view) 
			{
				showPhotoDialog(mFulFacePhotoName, PhotoType.FRONT_PHOTO);
			}
		});
        
        // The checks run in order: empty email, invalid email, missing side photo, missing front
        // photo. The first one that fails shows a one-button dialog and stops. Only when all four
        // pass does the confirm dialog appear.
        mSendBtn.setOnClickListener(new View.OnClickListener() 
        {
			
			public void onClick(View v) 
			{
				AlertDialog.Builder builder;
				if(mEmailField.getText().toString().trim().equals(""))
				{
					builder = new AlertDialog.Builder(RequestProgramActivity.this);
					builder.setMessage(getString(R.string.PleaseEnterYourEmail));
					builder.setPositiveButton(R.string.Ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
					});
					builder.create().show();
				}
				else if(!Utils.isValidEmail(mEmailField.getText().toString().trim()))
				{
					builder = new AlertDialog.Builder(RequestProgramActivity.this);
					builder.setMessage(getString(R.string.VerifyYourEmail));
					builder.setPositiveButton(R.string.Ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						
						}
					});
					builder.create().show();
				}
				else if(mSidePhotoUri == null)
				{
					builder = new AlertDialog.Builder(RequestProgramActivity.this);
					builder.setMessage(getString(R.string.PleaseSelectSideViewImage));
					builder.setPositiveButton(R.string.Ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						
						}
					});
					builder.create().show();
				}
				else if(mFrontPhotoUri == null)
				{
					builder = new AlertDialog.Builder(RequestProgramActivity.this);
					builder.setMessage(getString(R.string.PleaseSelectFrontViewImage));
					builder.setPositiveButton(R.string.Ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						
						}
					});
					builder.create().show();
				}
				else 
				{
					builder = new AlertDialog.Builder(RequestProgramActivity.this);
					// The trimmed email is substituted into the format string's placeholder, so
					// the user sees the exact address before sending.
					builder.setMessage(String.format(getString(R.string.TheProgramWillBeSentTo_S_IfYouNeedToCorrectYourEmail_TapCancel), mEmailField.getText().toString().trim()));
					builder.setPositiveButton(R.string.Ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							
							// Shows the progress dialog before posting the work, and it stays up
							// until the result receiver dismisses it.
							mDialog.setMessage(getString(R.string.Sending__));
							mDialog.show();
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() 
								{
									// Both temp photos are shrunk in place before the service
									// starts, so the files sent are the 320x480 versions; a file
									// that does not decode is left as it is.
									compressPhoto(Constants.getDataPath(RequestProgramActivity.this, "/temp/") +  mSidePhotoName);
									compressPhoto(Constants.getDataPath(RequestProgramActivity.this, "/temp/") +  mFulFacePhotoName);
									
									// The intent carries the subject, the recipient, the body from
									// getEmailText and the result receiver. The photos travel only
									// as the compressed temp files written just above.
									Intent intent = new Intent(RequestProgramActivity.this, MailerService.class);
									
									intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.YogaProgramRequestForm));
									intent.putExtra(android.content.Intent.EXTRA_EMAIL, "program.requests@mail.example");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailText());
									intent.putExtra("ResultReceiver", mEmaiStatusReceiver);
									
									startService(intent);
								}
							});
						}
					});
					builder.setNegativeButton(R.string.Cancel, new OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) 
						{
						
						}
					});
					builder.create().show();
				}
			}
		});
        
        // The stored gender is selected before the listener is attached. mGender already holds the
        // same entry, so either order gives the same initial value.
        mGenderBtn.setSelection(mUser.getGender());
        mGenderBtn.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The array is loaded again on each selection; the position matches because the
				// adapter was built from the same resource array.
				mGender = getResources().getStringArray(R.array.genders)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			
			}
        });
        
        mLevelBtn.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mLevelOfExperience = dbHelper.getLevelNames().get(position);
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			
			}
        });
        
        mGroupBtn.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mPersonalOrGroupPractice = getResources().getStringArray(R.array.practice)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			
			}
        });
        
        mGoalBtn.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mGoal = getResources().getStringArray(R.array.program_goals)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
        });
        
        mLengthBtn.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mLength = getResources().getStringArray(R.array.length)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
        });

        mProneBtn.setOnItemSelectedListener(new OnItemSelectedListener() 
        {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mProneToFlu = getResources().getStringArray(R.array.prone)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
        });
        
        mHeadachesBtn.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mHeadaches = getResources().getStringArray(R.array.periodicity)[position];
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
        });
        
        User user = dbHelper.getUser();
        // The unit labels follow the measurement system, where 1 selects Kg and Cm and any other
        // value selects Lb and Ft. getEmailText appends these label texts to the weight and height
        // values.
        mWeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Kg) : getString(R.string.Lb));
        mHeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Cm) : getString(R.string.Ft));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// A camera result reads the image back from the slot's temp file, and only then sets the
    	// slot's Uri. The returned intent is not used.
    	if(requestCode == CAMERA_REQUEST)
    	{
    		if(resultCode == Activity.RESULT_OK)
         	{
    			
         		if(isSidePhotoRequest)
         		{
         			// The Uri is set from the fixed temp path even when makeThumb returns null; in
         			// that case the view simply keeps its previous image.
         			mSidePhotoUri = Uri.fromFile(new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mSidePhotoName));
         			Bitmap b = makeThumb(mSidePhotoUri.getPath());
         			
         			if(b != null)
         				mSidePhoto.setImageBitmap(b);
         			
         			isSidePhotoRequest = false;
         		}
         		if(isFrontPhotoRequest)
         		{
         			mFrontPhotoUri = Uri.fromFile(new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mFulFacePhotoName));
         			Bitmap b = makeThumb(mFrontPhotoUri.getPath());
         			
         			if(b != null)
         				mFullFacePhoto.setImageBitmap(b);
         			
         			isFrontPhotoRequest = false;
         		}
         	}
         	else 
         	{
         		// Clearing both flags on a cancelled or failed capture stops a later result from
         		// being assigned to a stale slot.
         		isFrontPhotoRequest = false;
         		isSidePhotoRequest = false;
         	}
    	}
    	else if(requestCode == SELECT_PICTURE_REQUEST)
    	{
    		if(resultCode == Activity.RESULT_OK)
         	{
    			// The picked content Uri is resolved to a file path through the MediaStore DATA
    			// column. If the cursor is null or empty, or the file at that path is missing,
    			// nothing is updated and the request flag stays set.
    			Uri u = data.getData();
    			
    			String [] projection = {MediaStore.Images.Media.DATA};
    			Cursor cursor = managedQuery(u, projection, null, null, null);
    			if(cursor!=null)
    			{
    			    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    			    
    			    if (cursor.moveToNext()) 
    			    {
    	        		String path = cursor.getString(columnIndex);
    	        		
    	        		if(FileUtils.cheackFileExist(path))
    	        		{
    	        			if(isSidePhotoRequest)
    	        			{
    	        				// The gallery file is copied into the slot's temp name, so
    	        				// compressPhoto later overwrites only the copy and never the
    	        				// user's original. The thumbnail is built from the copy, and the
    	        				// Uri is set last.
    	        				copyFile(path, Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mSidePhotoName);
    	        				
    	        				Bitmap b = makeThumb(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mSidePhotoName);
                    			
                    			if(b != null)
                    				mSidePhoto.setImageBitmap(b);
    	        				
    	        				isSidePhotoRequest = false;
    	        				
    	        				mSidePhotoUri = Uri.fromFile(new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mSidePhotoName));
    	        			}
    	        			if(isFrontPhotoRequest)
    	        			{
    	        				copyFile(path, Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mFulFacePhotoName);
    	        				
    	        				Bitmap b = makeThumb(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mFulFacePhotoName);
    	        			   
                    			if(b != null)
                    				mFullFacePhoto.setImageBitmap(b);
    	        				
    	        				isFrontPhotoRequest = false;
    	        				
    	        				mFrontPhotoUri = Uri.fromFile(new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/") + mFulFacePhotoName));
    	        			}
    	        		}
    	    		}
    			}
         	}
         	else 
         	{
         		isFrontPhotoRequest = false;
         		isSidePhotoRequest = false;
         	}
    	}
	}
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	// Starts the analytics session when the activity becomes visible; onStop ends it, so the
    	// two calls stay paired.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Results from MailerService are delivered to mEmailResultReceiver only while this
    	// activity is in the foreground.
    	mEmaiStatusReceiver.setReceiver(mEmailResultReceiver);
    }
    
    @Override
    protected void onPause() 
    {
    	// The receiver's listener is detached before the superclass call, so no result handler
    	// touches the UI once the activity starts pausing.
    	mEmaiStatusReceiver.setReceiver(null);
    	super.onPause();
    }
    
    /**
     * The dialog items come from R.array.make_photo, with Preview appended at the end when the
     * slot's temp file already exists. Choice 0 opens the camera, 1 opens the gallery and 2 opens
     * a viewer. Index 2 lines up with Preview when make_photo has two entries.
     */
    private void showPhotoDialog(final String photoFileName, final PhotoType type)
    {
    	 // The list is copied into an ArrayList because Arrays.asList returns a fixed-size list,
    	 // and adding the Preview item to it would throw UnsupportedOperationException.
    	 mPhotoAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.make_photo))));
    	 
    	 if(FileUtils.cheackFileExist((Constants.getDataPath(RequestProgramActivity.this, "/temp/") + photoFileName)))
    		 mPhotoAdapter.add(getString(R.string.Preview));
         
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setAdapter(mPhotoAdapter, new OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) 
			{
     			 switch (which) {
     			 
				 case 0:
					
					Intent intent = new android.content.Intent("android.media.action.IMAGE_CAPTURE");
					
					// The camera app writes the picture to this file through EXTRA_OUTPUT. The slot's
					// Uri is set once the camera returns a picture.
					File file = new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/"), photoFileName);
					
					// Both cases give the camera the same output file, which was built from
					// photoFileName; they differ only in which request flag they set.
					switch (type) 
			        {
			            case SIDE_PHOTO:
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
								isSidePhotoRequest = true;
			            		isFrontPhotoRequest = false;
			                break;
			            case FRONT_PHOTO:
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
								isFrontPhotoRequest = true;
		            			isSidePhotoRequest = false;
			                break;
			        } 
     			 
					startActivityForResult(intent, CAMERA_REQUEST);
					
					break;
				 case 1:
					 
					 // Asks any app that can supply an image; the result comes back through the
					 // SELECT_PICTURE_REQUEST branch of onActivityResult.
					 Intent intent2 = new android.content.Intent();
					 intent2.setType("image/*");
					 intent2.setAction(android.content.Intent.ACTION_GET_CONTENT);
					 
					 switch (type) 
			        {
			            case SIDE_PHOTO:
			            		isSidePhotoRequest = true;
			    				isFrontPhotoRequest = false;
			                break;
			            case FRONT_PHOTO:
			            		isFrontPhotoRequest = true;
			    				isSidePhotoRequest = false;
			                break;
			        } 
					 
					startActivityForResult(intent2, SELECT_PICTURE_REQUEST);
					
					
					 break;
				 case 2:
					
			        Intent intent3 = new android.content.Intent();  
			        intent3.setAction(android.content.Intent.ACTION_VIEW);
				    // Opens the slot's current temp file in an external viewer and does not change
				    // any state.
				    intent3.setDataAndType(Uri.fromFile(new File(Constants.getDataPath(RequestProgramActivity.this, "/temp/"), photoFileName)), "image/*");
				    startActivity(intent3);
					break;
					
				 default:
					break;
			 }
			}
         
         });
         
         builder.create().show();
    }
    
    /**
     * Decodes at half size in each dimension, so a 2448x3264 photo becomes 1224x1632. It then
     * scales that to exactly 320x480 whatever the aspect ratio, and writes a PNG. PNG is lossless,
     * so the quality value 100 has no effect. If the file does not decode, it returns early and
     * leaves the file untouched. An IOException is only printed.
     */
    private void compressPhoto(String pathToPhoto)
    {
    	try 
 		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(pathToPhoto, opts);
			if(b == null)
				return;
			
			b = Bitmap.createScaledBitmap(b, 320, 480, false);
								
			// The output path is the temp directory plus the input's file name. For the temp paths
			// passed in here, that is the input file itself, so the photo is overwritten in place.
			String photoFilePath = Constants.getDataPath(RequestProgramActivity.this, "/temp/") + FileUtils.getFileName(pathToPhoto);
			
			File photoFile = new File(photoFilePath);
			
			OutputStream os = new FileOutputStream(photoFile);
			b.compress(CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
 		} catch (IOException e) 
 		{
			e.printStackTrace();
		}
    }
    
    /**
     * Builds a 100x100 thumbnail for the image view and stores it as a PNG under /thumbs/. For
     * example, form_photo_side.png becomes photo_thumb_form_photo_side.png, and any "jpg" in the
     * name is replaced by "png". Returns the thumbnail, or null when the photo does not decode or
     * writing the file throws.
     */
    private Bitmap makeThumb(String pathToPhoto)
    {
    	// The half-size decode reads a quarter of the pixels before the distorting scale to
    	// 100x100.
    	BitmapFactory.Options options = new BitmapFactory.Options();
 		options.inSampleSize = 2;
 		Bitmap thumb = BitmapFactory.decodeFile(pathToPhoto, options);
 		
 		if(thumb != null)
 		{
 			thumb = Bitmap.createScaledBitmap(thumb, 100, 100, false);
 			try 
 			{
				File thumbFile = new File(Constants.getDataPath(RequestProgramActivity.this, "/thumbs/"), 
																"photo_thumb_"+FileUtils.getFileName(pathToPhoto).replace("jpg", "png"));
				OutputStream os = new FileOutputStream(thumbFile);
				thumb.compress(CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				
				
				return thumb;
				
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
 		}
 		
 		return null;
    }
    
    /**
     * Copies in 1 KB chunks until read signals the end of the stream. Errors are only logged, so
     * the caller is not told about a failed copy, and the destination may be missing or partial.
     */
    private void copyFile(String srcFilePath, String destFilePath)
    {
    	File srcFile = new File(srcFilePath);
    	File destFile = new File(destFilePath);
    	
        try 
        {
			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(destFile);
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
			    out.write(buf, 0, len);
			}
			
			in.close();
			out.close();
			
		} catch (FileNotFoundException e) 
		{
			Log.e(TAG, e.getLocalizedMessage());
		} catch (IOException e) 
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
    }
    
    
	
	/**
	 * A LinkedHashMap keeps insertion order, so the email lists the fields in form order. Keys are
	 * the localized labels, and a repeated key would overwrite the earlier entry. That is why the
	 * second workouts-per-week entry gets the " (2)" suffix.
	 */
	private String getEmailText()
	{

		Map<String, String> values = new LinkedHashMap<String, String>();

		values.put(getString(R.string.Email), mEmailField.getText().toString().trim());
		values.put(getString(R.string.Gender), mGender);
		values.put(getString(R.string.Age), mAgeField.getText().toString().trim());
		// The value is the trimmed text, a space, and the current unit label; for example, 70 with
		// the Kg label gives "70" followed by that label.
		values.put(getString(R.string.Weight), mWeightField.getText().toString().trim()+" "+mWeightMeasure.getText().toString());
		
		if(mUser.getMeasurementSystem() == 1)
			values.put(getString(R.string.Height), mHeightField.getText().toString().trim()+" "+mHeightMeasure.getText().toString());
		else 
			values.put(getString(R.string.Height), mHeightFeetField.getText().toString().trim()+" "+mHeightMeasure.getText().toString());
		
		values.put(getString(R.string.LevelOfExperience), mLevelOfExperience);
		values.put(getString(R.string.YearsOfExperience), mYearsField.getText().toString().trim());
		values.put(getString(R.string.PersonalOrGroupPractice), mPersonalOrGroupPractice);
		values.put(getString(R.string.WorkoutsPerWeek), mWorkoutsOneField.getText().toString().trim());
		values.put(getString(R.string.Goal), mGoal);
		values.put(getString(R.string.Length), mLength);
		values.put(getString(R.string.WorkoutsPerWeek) + " (2)", mWorkoutsTwoField.getText().toString().trim());
		values.put(getString(R.string.SurgeriesAndTraumas), mSurgeriesField.getText().toString().trim());
		values.put(getString(R.string.CardiovascularSystem), mCardioField.getText().toString().trim());
		values.put(getString(R.string.ChronicIllnesses_), mChronicField.getText().toString().trim());
		values.put(getString(R.string.InternalInflammatoryProcesses_), mInternalField.getText().toString().trim());
		values.put(getString(R.string.OtherHealthIssues_), mOtherField.getText().toString().trim());
		values.put(getString(R.string.AreYouUnderMedicalObservaation_treatment_), mMedicalField.getText().toString().trim());
		values.put(getString(R.string.WhatHaveYouDoneToImproveYourHealth_), mImproveField.getText().toString().trim());
		values.put(getString(R.string.AreYouProneToFlu_), mProneToFlu);
		values.put(getString(R.string.DoYouHaveHeadachesOrReactToWeatherChange_), mHeadaches);
		values.put(getString(R.string.WhatIsYourEmotionalState_), mEmotionalField.getText().toString().trim());
		values.put(getString(R.string.DoesAnythingDisturbYou_), mDisturbField.getText().toString().trim());
		values.put(getString(R.string.DoYouSufferFromMentalTensionOrFatigue_), mMentalField.getText().toString().trim());

		StringBuilder emailText = new StringBuilder();
		
		// Each entry becomes three lines: the label, the value, and a dashed separator. For
		// example, the age entry yields its label, then "34", then the dash line.
		for(String key : values.keySet())
		{
			emailText.append(key).append("\n").append(values.get(key)).append("\n--------------------------------------------------------------------------\n");
		}
		
		return emailText.toString();
	}
	
	/**
	 * The toast is centered on screen rather than at its default position.
	 */
	private void showToast(int stringId)
	{
		Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * On RESULT_SENT it dismisses the progress dialog, confirms with a toast, deletes the
	 * individual record through dbHelper and opens IndividualProgramActivity; this activity is not
	 * finished. On RESULT_FAILED it only dismisses and shows an error, so the form stays filled
	 * for another attempt. Any other code is ignored and leaves the dialog showing.
	 */
	DetachableResultReceiver.Receiver mEmailResultReceiver = new DetachableResultReceiver.Receiver() {
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			switch (resultCode) 
			{
				// mail sent
				case MailerService.RESULT_SENT:
					
					mDialog.dismiss();
					showToast(R.string.EmailSent);
					
					dbHelper.deleteIndividual();
					
					startActivity(new Intent(RequestProgramActivity.this, IndividualProgramActivity.class));
					
					break;

				// sending failed
				case MailerService.RESULT_FAILED:
					
					mDialog.dismiss();
					showToast(R.string.ErrorSendingEmail_PleaseCheckYourInternetConnection);
					
					break;
			}
		}
	};
}
