/*
 * Lets the user create a custom asana or edit a saved one, with a Sanskrit and English name, a
 * description, a level and type, a photo, an optional video and an optional voice recording. Every
 * media file name is built from one uuid, which is kept in saved state and, when editing, taken
 * from the stored asana, so photo, thumbnail, video and voice stay tied to that asana. Photo,
 * video and level/type choices come back through onActivityResult, where the photo is rescaled and
 * a thumbnail written; a written thumbnail is what lets validateAsana pass. Saving through the
 * menu or the back dialog builds an Asana from the fields, inserts or updates it through DBHelper,
 * and returns the level and id to the caller.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.ui.YogaAudioRecorder;
import com.soldaria.yogacom.pro.ui.YogaListButton;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Edit mode is decided once in configView from a non-empty asana id; it selects update versus
 * insert when saving and whether cleanup may delete files.
 */
public class AddOwnAsanaActivity extends TrackedActivity {
    private static final String TAG = AddOwnAsanaActivity.class.getSimpleName();

    /**
     * Result and intent extra keys shared with the caller: the result carries the level under
     * UPDATE_ADAPTER and the asana id under EDITABLE_ASANA_ID, while the incoming intent is read
     * for EDITABLE_ASANA_ID and VIDEO_DURATION.
     */
    private static final String UPDATE_ADAPTER = "update_adapter";
    private static final String EDITABLE_ASANA_ID = "editable_asana_id";
    private static final String VIDEO_DURATION = "video_duration";


    /**
     * Keys of the extras that LevelAndTypeActivity returns for OPTIONS_REQUEST.
     */
    private static final String LEVEL = "LEVEL";
    private static final String TYPE = "TYPE";

    /**
     * Joins level and type for the button label, e.g. level "Beginner" and type "Standing" show as
     * "Beginner, Standing".
     */
    private static final String WORDS_SEPARATOR = ", ";

    /**
     * Distinct request codes let onActivityResult tell the four started activities apart.
     */
    private static final int OPTIONS_REQUEST = 123;
    private static final int CAMERA_REQUEST = 124;
    private static final int VIDEO_REQUEST = 125;
    private static final int SELECT_PICTURE_REQUEST = 126;

    private static final int MENU_SAVE_ASANA = 0;


    /**
     * Base of all four media file names; for a new asana it is a random UUID created once and
     * carried through onSaveInstanceState, so a recreated activity keeps pointing at the same
     * files.
     */
    private String uuid;
    private Uri mCapturedPhotoPath;
    private EditText mEnglishNameField;
    private EditText mDescriptionField;
    private EditText mSanskritNameField;
    private String mPhotoFileName;
    private String mPhotoThumbName;
    /**
     * Set only when a thumbnail file already exists or makeThumb writes one; validateAsana refuses
     * to save without it.
     */
    private boolean isPhotoLoaded;

    private ImageView mPhotoFrame;
    private YogaListButton mVideoRecordingBtn;
    private YogaAudioRecorder mYogaAudioRecorder;
    private YogaListButton mLevelAndTypeBtn;

    private String mVideoFileName;
    /**
     * Null or empty for a new asana; set from the intent or saved state when editing an existing
     * one.
     */
    private String mAsanaId;
    private String mRecordedVoiceFileName;
    private String mLevel;
    private String mType;

    private Asana mAsana;
    private boolean isEditMode;
    private long mVideoDuration;

    private DBHelper dbHelper;
    private TextView mTimerPanel;
    private boolean isBlicking;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle ioBundle) {
        super.onCreate(ioBundle);
        setContentView(R.layout.add_own_asana);
        // The helper obtained here serves every database read in configView and the insert or
        // update when saving.
        dbHelper = DBHelper.getInstance(this);

        mHandler = new Handler();


        // Saved state is read before the intent extras, so when extras are present the intent's id
        // replaces the restored one.
        if (ioBundle != null) {
            uuid = ioBundle.getString("uuid");
            mAsanaId = ioBundle.getString("mAsanaId");
            mLevel = ioBundle.getString("mLevel");
            mType = ioBundle.getString("mType");
        }

        if (getIntent().getExtras() != null) {
            mAsanaId = getIntent().getExtras().getString(EDITABLE_ASANA_ID);
            mVideoDuration = getIntent().getExtras().getLong(VIDEO_DURATION);
        }

        mLevelAndTypeBtn = (YogaListButton) findViewById(R.id.levelAndTypeBtn);
        mVideoRecordingBtn = (YogaListButton) findViewById(R.id.videoRecBtn);
        mYogaAudioRecorder = (YogaAudioRecorder) findViewById(R.id.recorderPanel);
        mSanskritNameField = (EditText) findViewById(R.id.sanskritNameField);
        mEnglishNameField = (EditText) findViewById(R.id.englishNameField);
        mDescriptionField = (EditText) findViewById(R.id.descriptionField);
        mPhotoFrame = (ImageView) findViewById(R.id.photo);
        mTimerPanel = (TextView) findViewById(R.id.timerImg);



        // Must run after the views are found and the id is known, since it chooses edit mode and
        // fills the views from it.
        configView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // uuid is used for build unique filenames.
        // each created video/voice/photo should contain the same name which uniquely associated with asana
        outState.putString("uuid", uuid);

        // Level and type are kept so that configView does not reset them to the first database
        // entries after recreation.
        outState.putString("mAsanaId", mAsanaId);
        outState.putString("mLevel", mLevel);
        outState.putString("mType", mType);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Level and type change only on RESULT_OK; a cancelled picker keeps the previous values
        // and label.
        if (requestCode == OPTIONS_REQUEST) {
            if (resultCode == RESULT_OK) {
                mLevel = data.getStringExtra(LEVEL);
                mType = data.getStringExtra(TYPE);
                mLevelAndTypeBtn.setValue(mLevel + WORDS_SEPARATOR + mType);
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The camera wrote to image/ under mPhotoFileName, the EXTRA_OUTPUT set in the
                // photo dialog; that file is downscaled in place, then the thumbnail is built from
                // the downscaled copy.
                if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/image/") + mPhotoFileName)) {
                    compressPhoto(Constants.getDataPath(this, "/image/") + mPhotoFileName);
                    Bitmap thumb = makeThumb(Constants.getDataPath(this, "/image/") + mPhotoFileName);
                    if (thumb != null) {
                        mPhotoFrame.setImageBitmap(thumb);
                    }
                }
            }
        } else if (requestCode == VIDEO_REQUEST) {

            if (resultCode == RESULT_OK) {
                try {
                    // The DATA column gives the file path the recorder app saved to, needed to
                    // delete that original once it has been copied.
                    String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.DATA};
                    Cursor cursor = managedQuery(data.getData(), projection, null, null, null);

                    int col_data = (cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    cursor.moveToFirst();
                    String origFileName = cursor.getString(col_data);

                    //Read content from videoUri and write it to the new videoFile
                    AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(
                            data.getData(), "r");
                    // The copy goes to iphone_video/ under the uuid-based name, so prepareAsana,
                    // the preview entry and cleanup all find it there.
                    File tmpFile = new File(Constants.getDataPath(this, "/iphone_video/"), mVideoFileName);
                    byte[] buf = new byte[1024];
                    int len;
                    // Both streams are closed on every path; a copy that fails partway is deleted.
                    try (FileInputStream fis = videoAsset.createInputStream(); FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        while ((len = fis.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        tmpFile.delete();
                        throw e;
                    }
                    //Delete old video file
                    File oldVideo = new File(origFileName);
                    // Only reached after a full copy, so the recorder's original is removed once
                    // the app holds its own copy.
                    oldVideo.delete();
                    mVideoRecordingBtn.setValue(getString(R.string.Recorded));
                    // Returns early on success; on an IOException the stack trace is printed and
                    // the button keeps its previous label.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } else if (requestCode == SELECT_PICTURE_REQUEST) {
            if (resultCode == RESULT_OK) {

                // The picked image is read from its own path, but compressPhoto writes the
                // downscaled result to this asana's image file, leaving the picked file unchanged;
                // the thumbnail is built from the picked original.
                Uri u = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(u, projection, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToNext()) {

                        String path = cursor.getString(columnIndex);
                        if (FileUtils.cheackFileExist(path)) {
                            compressPhoto(path);
                            Bitmap thumb = makeThumb(path);
                            mPhotoFrame.setImageBitmap(thumb);
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu item; its id MENU_SAVE_ASANA is matched in onMenuItemSelected.
        menu.add(0, MENU_SAVE_ASANA, 0, getString(R.string.SaveAsana));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The save item is consumed even when validation fails, so the activity stays open with
        // the toast shown.
        boolean res = false;
        switch (item.getItemId()) {
            case MENU_SAVE_ASANA:
                if (validateAsana()) {
                    if (isEditMode) {
                        updateAsana();
                    } else {
                        saveAsana();
                    }
                    // For a new asana mAsanaId is null or empty, so the caller then receives only
                    // a usable level.
                    Intent data = new Intent();
                    data.putExtra(UPDATE_ADAPTER, mLevel);
                    data.putExtra(EDITABLE_ASANA_ID, mAsanaId);
                    setResult(RESULT_OK, data);
                    finish();
                }
                res = true;
                break;
        }
        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the recorder whenever the activity leaves the foreground.
        mYogaAudioRecorder.cleanup();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = false;
        // Back is always intercepted and answered with true, so leaving happens only through the
        // dialog's finish() calls.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.DoYouWantToSaveCreatedAsana)).setPositiveButton(getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (validateAsana()) {
                                if (isEditMode) {
                                    updateAsana();
                                } else {
                                    saveAsana();
                                }
                                Intent data = new Intent();
                                data.putExtra(UPDATE_ADAPTER, mLevel);
                                data.putExtra(EDITABLE_ASANA_ID, mAsanaId);
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                // A failed validation only closes the dialog; the user stays on
                                // the screen to complete the fields.
                                dialogInterface.dismiss();
                            }
                        }
                    }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Deleting the uuid files here discards media made for an unsaved new asana;
                    // in edit mode cleanup keeps them.
                    cleanup();
                    finish();
                }
            }).create().show();

            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop so each visible period counts as one analytics
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }



    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }



    private void cleanup() {
        // Only a new asana's files are removed; in edit mode the same uuid names belong to a
        // stored asana whose media must survive. Each file is checked for existence first, so
        // missing media are skipped.
        if (!isEditMode) {

            if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/image/") + mPhotoFileName)) {
                File photoFileName = new File(Constants.getDataPath(this, "/image/") + mPhotoFileName);
                photoFileName.delete();
            }
            if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/thumbs/") + mPhotoThumbName)) {

                File photoThumbName = new File(Constants.getDataPath(this, "/thumbs/") + mPhotoThumbName);
                photoThumbName.delete();
            }
            if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/iphone_video/") + mVideoFileName)) {
                File videoFileName = new File(Constants.getDataPath(this, "/iphone_video/") + mVideoFileName);
                videoFileName.delete();
            }

            if (FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mRecordedVoiceFileName)) {
                File oldRec = new File(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mRecordedVoiceFileName);
                oldRec.delete();
            }
        }
    }

    private void configView() {

        // A non-empty id means editing: the stored asana supplies the uuid, fields, level and
        // type, and its thumbnail, photo and video are shown or noted if their files exist.
        if (mAsanaId != null && !mAsanaId.equals("")) {
            isEditMode = true;
            mAsana = dbHelper.getAsana(mAsanaId);
            uuid = mAsana.getAsanaIdentifier();

            mSanskritNameField.setText(mAsana.getAsanaSanskritName());
            mEnglishNameField.setText(mAsana.getAsanaName());

            mDescriptionField.setText(mAsana.getAsanaInfo());
            mLevel = dbHelper.getAsanaLevel(mAsanaId);
            mType = dbHelper.getAsanaType(mAsanaId);

            String thumbFileName = Constants.getDataPath(this, "/thumbs/") + mAsana.getAsanaThumb();
            if (FileUtils.cheackFileExist(thumbFileName)) {
                mPhotoFrame.setImageURI(Uri.fromFile(new File(thumbFileName)));
                isPhotoLoaded = true;
            }

            String photoFileName = Constants.getDataPath(this, "/image/") + mAsana.getAsanaPhoto();
            if (FileUtils.cheackFileExist(photoFileName)) {
                mPhotoFileName = mAsana.getAsanaPhoto();
            }

            String videoFileName = Constants.getDataPath(this, "/iphone_video/") + mAsana.getAsanaVideo();
            if (FileUtils.cheackFileExist(videoFileName)) {
                mVideoFileName = mAsana.getAsanaVideo();
                mVideoRecordingBtn.setValue(getString(R.string.Recorded));
            }
        } else {
            // uuid may already be restored from saved state; a new one is made only on first
            // creation.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }
            // Defaults to the first level and type names from the database unless a level was
            // restored; a restored mLevel also keeps the restored mType.
            if (mLevel == null) {
                mLevel = dbHelper.getLevelNames().get(0);
                mType = dbHelper.getPositionTypeNames().get(0);
            }
        }


        // All four names are rebuilt from uuid here, after both branches, so in edit mode they
        // replace the names read from the stored asana. Example: uuid "abc" gives
        // asana_voice_abc.mp3, photo_abc.jpg, abc.3gp and photo_thumb_abc.png.
        mRecordedVoiceFileName = "asana_voice_" + uuid + ".mp3";
        mPhotoFileName = "photo_" + uuid + ".jpg";
        mVideoFileName = uuid + ".3gp";
        mPhotoThumbName = "photo_thumb_" + uuid + ".png";


        mLevelAndTypeBtn.setValue(mLevel + WORDS_SEPARATOR + mType);

        mLevelAndTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AddOwnAsanaActivity.this, LevelAndTypeActivity.class), OPTIONS_REQUEST);
            }
        });

        // photo frame
        final ArrayAdapter<String> photoAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.make_photo))));

        // The adapter outlives each click, so a Preview entry appended here stays for later
        // dialogs.
        mPhotoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhotoFileName != null) {
                    if (FileUtils.cheackFileExist(Constants.getDataPath(AddOwnAsanaActivity.this, "/image/") + mPhotoFileName)) {
                        // Preview is added once, only while the list still holds two entries and
                        // the photo file exists; it then sits at position 2.
                        if (photoAdapter.getCount() == 2) {
                            photoAdapter.add(getString(R.string.Preview));
                        }
                    }
                }

                Builder dialog = new Builder(AddOwnAsanaActivity.this);
                dialog.setAdapter(photoAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Position 0 hands the camera an output file in image/, which the
                            // CAMERA_REQUEST branch later reads; position 1 picks from the
                            // gallery; position 2 views the stored photo.
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File file = new File(Constants.getDataPath(AddOwnAsanaActivity.this, "/image/"), mPhotoFileName);
                                mCapturedPhotoPath = Uri.fromFile(file);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedPhotoPath);
                                startActivityForResult(intent, CAMERA_REQUEST);
                                break;
                            case 1:
                                intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intent, SELECT_PICTURE_REQUEST);
                                break;
                            case 2:
                                intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        Uri.fromFile(new File(Constants.getDataPath(AddOwnAsanaActivity.this, "/image/"), mPhotoFileName)), "image/*");
                                startActivity(intent);
                                break;
                        }
                    }
                });
                dialog.create().show();
            }
        });

        // After a recreation, or in edit mode, a thumbnail already on disk is shown and counts as
        // a loaded photo for validation.
        String thumbFileName = Constants.getDataPath(this, "/thumbs/") + mPhotoThumbName;
        if (FileUtils.cheackFileExist(thumbFileName)) {
            mPhotoFrame.setImageURI(Uri.fromFile(new File(thumbFileName)));
            isPhotoLoaded = true;
        }

        // video frame
        final ArrayAdapter<String> videoAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.rec_video))));


        mVideoRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVideoFileName != null) {
                    if (FileUtils.cheackFileExist(Constants.getDataPath(AddOwnAsanaActivity.this, "/iphone_video/") + mVideoFileName)) {
                        // Same one-time Preview append as for the photo, here after the single
                        // base entry, giving position 1.
                        if (videoAdapter.getCount() == 1) {
                            videoAdapter.add(getString(R.string.Preview));
                        }
                    }
                }

                Builder dialog = new Builder(AddOwnAsanaActivity.this);
                dialog.setAdapter(videoAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Position 0 starts the system video recorder, whose result is copied
                            // in the VIDEO_REQUEST branch; position 1 plays the stored copy.
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                startActivityForResult(intent, VIDEO_REQUEST);
                                break;
                            case 1:
                                intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        Uri.fromFile(new File(Constants.getDataPath(AddOwnAsanaActivity.this, "/iphone_video/") + mVideoFileName)), "video/*");
                                startActivity(intent);
                                break;
                        }
                    }
                });
                dialog.create().show();
            }
        });

        // Marks the video as recorded when the uuid-named copy already exists, e.g. after
        // recreation.
        if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/iphone_video/") + mVideoFileName)) {
            mVideoRecordingBtn.setValue(getString(R.string.Recorded));
        }



        mYogaAudioRecorder.setYogaAudioRecorderListener(recorderListener);

        if (mRecordedVoiceFileName != null) {
            if (FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mRecordedVoiceFileName)) {
                // The player is prepared only to read the length of an existing recording, e.g.
                // 65000 ms, which goes through Utils.millisecondsToString into the timer panel; it
                // is released on both the success and the error path.
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mRecordedVoiceFileName);
                    mp.prepare();
                    int millis = mp.getDuration();
                    mp.release();
                    String formatStr = Utils.millisecondsToString(millis);
                    mTimerPanel.setText(formatStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    mp.release();
                }
            }
        }
        // Hands the recorder the uuid-based voice file name, the same one prepareAsana and cleanup
        // look for.
        mYogaAudioRecorder.setVoiceFileName(mRecordedVoiceFileName);
    }


    /**
     * Checks run in order and only the first failure shows a toast: Sanskrit name, English name,
     * then photo; the description may be empty.
     */
    private boolean validateAsana() {
        boolean res = false;
        if (mSanskritNameField.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.RequiredFieldSanskritNameIsNotField), Toast.LENGTH_LONG).show();
        } else if (mEnglishNameField.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.RequiredFieldNameIsNotField), Toast.LENGTH_LONG).show();
        } else if (!isPhotoLoaded) {
            Toast.makeText(this, getString(R.string.AsanaImageIsNotMade), Toast.LENGTH_LONG).show();
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Both save paths build the Asana through prepareAsana; only the DBHelper call differs.
     */
    private void saveAsana() {
        dbHelper.addOwnAsana(prepareAsana());
    }


    private void updateAsana() {
        dbHelper.updateAsana(prepareAsana());
    }

    /**
     * The id is set only in edit mode, so an asana built for insertion carries no id from here.
     */
    private Asana prepareAsana() {
        Asana ownAsana = new Asana();
        if (isEditMode) {
            ownAsana.setAsanaId(mAsanaId);
        }
        ownAsana.setAsanaSanskritName(mSanskritNameField.getText().toString());
        ownAsana.setAsanaName(mEnglishNameField.getText().toString());
        ownAsana.setAsanaPhoto(mPhotoFileName);
        ownAsana.setAsanaInfo(mDescriptionField.getText().toString());
        ownAsana.setAsanaIdentifier(uuid);
        // Video and voice names are stored only if their files exist, so an asana without them
        // leaves those fields unset, while photo and thumbnail names are always set.
        if (FileUtils.cheackFileExist(Constants.getDataPath(this, "/iphone_video/") + mVideoFileName)) {
            ownAsana.setAsanaVideo(mVideoFileName);
        }

        ownAsana.setAsanaLevelName(mLevel);
        ownAsana.setAsanaTypeName(mType);
        ownAsana.setAsanaThumb(mPhotoThumbName);


        if (FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mRecordedVoiceFileName)) {
            ownAsana.setAsanaVoice(mRecordedVoiceFileName);
        }
        return ownAsana;
    }


    /**
     * Drives the on-screen timer while recording; the playback callbacks do nothing here.
     */
    private YogaAudioRecorder.YogaAudioRecorderListener recorderListener = new YogaAudioRecorder.YogaAudioRecorderListener() {
        @Override
        public void onStartRecClick() {
            // Any pending tick is removed before posting, so pressing start twice never runs two
            // timer loops; the first tick follows after 100 ms.
            mStartTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }

        @Override
        public void onStopRecClick() {
            // Stops the loop; the panel keeps the last elapsed time it showed.
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        @Override
        public void onPlayClick() {
        }

        @Override
        public void onPauseClick() {
        }

        @Override
        public void onStopClick() {
        }
    };

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Elapsed time is measured from mStartTime by wall clock, e.g. a start 65000 ms ago
            // gives 65000; the task then reposts itself one second later on the uptime clock, so
            // it ticks until onStopRecClick removes it.
            final long start = mStartTime;
            long millis = System.currentTimeMillis() - start;
            String formatStr = Utils.millisecondsToString(millis);
            mTimerPanel.setText(formatStr);
            isBlicking = !isBlicking;
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
        }
    };

    /**
     * Set by onStartRecClick before the timer task is posted, so each tick measures from the
     * latest start.
     */
    private long mStartTime = 0;

    /**
     * Decodes at half size in each dimension, e.g. 2448x3264 becomes 1224x1632, then scales to
     * exactly 480x600 without keeping the aspect ratio and writes the result to this asana's image
     * file, replacing what was there.
     */
    private void compressPhoto(String pathToPhoto) {
        try {
            Options opts = new Options();
            opts.inSampleSize = 2;
            Bitmap photo = BitmapFactory.decodeFile(pathToPhoto, opts);
            int width = photo.getWidth();
            int height = photo.getHeight();

            int reqWidth = 480;
            int reqHeight = 600;

            Bitmap b = Bitmap.createScaledBitmap(photo, reqWidth, reqHeight, false);
            String photoFilePath = Constants.getDataPath(this, "/image/") + mPhotoFileName;
            File photoFile = new File(photoFilePath);
            OutputStream os = new FileOutputStream(photoFile);
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap makeThumb(String pathToPhoto) {

        Options options = new Options();
        options.inSampleSize = 2;
        // Also decodes at half size before scaling down; the thumbnail is written to thumbs/ under
        // the uuid-based name.
        Bitmap photo = BitmapFactory.decodeFile(pathToPhoto, options);

        Bitmap thumb = null;
        // The thumbnail is 75x94 dp: density 0.75 gives 56x70 px, 1.5 gives 112x141 and 2.0 gives
        // 150x188.
        float density = getResources().getDisplayMetrics().density;
        thumb = Bitmap.createScaledBitmap(photo, (int) (density * 75), (int) (density * 94), false);

        if (thumb != null) {
            try {
                File thumbFile = new File(Constants.getDataPath(this, "/thumbs/"), mPhotoThumbName);
                OutputStream os = new FileOutputStream(thumbFile);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                // Only a written thumbnail marks the photo as loaded; on an IOException null is
                // returned and isPhotoLoaded keeps its previous value.
                isPhotoLoaded = true;
                return thumb;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
