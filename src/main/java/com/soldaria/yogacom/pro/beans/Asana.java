/*
 * Holds one asana's data, filled from a plist dict by initWithDict or through setters, and binds
 * it into a list row with showTo. A row takes one of three states: choose mode shows a checkbox,
 * edit mode replaces the description with an editable seconds or breaths field plus a delete icon,
 * and otherwise only title, description and thumbnail are set. showTo keeps the checkbox view so
 * setSelected can repaint it later, and edit events go out through the onItemEdit callback.
 * Duration and breath count are tied by oneBreathStep, which setBreathCount computes. Asanas sort
 * by Sanskrit name, ignoring case.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.lang.reflect.Field;

public class Asana implements IVizualizer, Comparable<Asana> {

    /**
     * Keys read by initWithDict; each constant names one entry of an asana's plist dict.
     */
    public static final String NAME_KEY = "ShareManagerAsanaNameKey";
    public final static String INFORMATION_KEY = "ShareManagerAsanaInformationKey";
    public final static String LEVEL_KEY = "ShareManagerAsanaLevelKey";
    public final static String SANSKRIT_NAME_KEY = "ShareManagerAsanaSanskritNameKey";
    public final static String POSITION_TYPE_KEY = "ShareManagerAsanaPositionTypeKey";
    public final static String THUMB_KEY = "ShareManagerAsanaThumbKey";
    public final static String VOICE_KEY = "ShareManagerAsanaVoiceKey";
    public final static String PHOTO_KEY = "ShareManagerAsanaPhotoKey";
    public final static String FULSSCREEN_PHOTO_KEY = "ShareManagerAsanaFullscreenPhotoKey";
    public final static String DURATION_KEY = "ShareManagerAsanaDurationKey";
    public final static String VIDEO_KEY = "ShareManagerAsanaVideoKey";
    public final static String IDENTIFIER_KEY = "ShareManagerAsanaIdentifierKey";

    private final static String TAG = Asana.class.getSimpleName();
    private String asanaName;
    private String asanaTypeName;
    private String asanaPositionType;
    /**
     * Stays -1 unless initWithDict reads a level from the dict; no setter changes it.
     */
    private int asanaLeveIdentifier = -1;
    private String asanaLevelName;
    private String asanaInfo;
    private String asanaSanskritName;
    private String asanaId;
    private String asanaVideo;
    private String asanaBreathingVideo;
    private String asanaVoice;
    private String asanaProgramVoice;
    private String asanaPhoto;
    private String asanaFullscreenPhoto;
    private int asanaDuration;
    private String asanaThumb;
    /**
     * Drawable id for the thumb: -1 until setAsanaThumb runs, then the resolved id, or 0 when no
     * bundled drawable matches the name.
     */
    private int asanaThumbId = -1;
    private int isOwn;
    private boolean isSelected;
    private boolean isEditMode;
    private boolean isChooseMode;
    private boolean isRelaxPose;
    /**
     * Check image of the row last bound in choose mode; null until then, so setSelected changes
     * only the flag before that.
     */
    private ImageView ivCheckBox;
    private String asanaIdentifier;
    /**
     * Like the level id, stays -1 unless initWithDict reads a position type from the dict.
     */
    private int asanaTypeIdentifier = -1;
    private int breathCount;
    /**
     * Seconds per breath, set only by setBreathCount and used to turn an edited breath count back
     * into seconds.
     */
    private int oneBreathStep;
    /**
     * 1 makes the edit field show and edit breath counts; 0 makes it show and edit seconds.
     */
    private int isBreathing;

    public int getAsanaLeveIdentifier() {
        return asanaLeveIdentifier;
    }

    public int getAsanaTypeIdentifier() {
        return asanaTypeIdentifier;
    }

    public boolean isRelaxPose() {
        return isRelaxPose;
    }

    public void setRelaxPose(boolean isRelaxPose) {
        this.isRelaxPose = isRelaxPose;
    }

    public String getAsanaProgramVoice() {
        return asanaProgramVoice;
    }

    public void setAsanaProgramVoice(String asanaProgramVoice) {
        this.asanaProgramVoice = asanaProgramVoice;
    }

    public String getAsanaFullscreenPhoto() {
        return asanaFullscreenPhoto;
    }

    public void setAsanaFullscreenPhoto(String asanaFullscreenPhoto) {
        this.asanaFullscreenPhoto = asanaFullscreenPhoto;
    }

    /**
     * Callback for edit mode: onDelete receives the row position passed to showTo, and
     * onDurationChange fires after a new seconds value is committed.
     */
    public interface onItemEdit {
        public void onDelete(int index);

        public void onDurationChange();
    }

    private onItemEdit onItemEdit;

    public void setOnItemEdit(onItemEdit onItemEdit) {
        this.onItemEdit = onItemEdit;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public int getAsanaDuration() {
        return asanaDuration;
    }

    public void setAsanaDuration(int asanaDuration) {
        this.asanaDuration = asanaDuration;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    /**
     * Toggles instead of taking a value; the check image follows only when a row bound in choose
     * mode has stored it.
     */
    public void setSelected() {
        isSelected = !isSelected;
        if (ivCheckBox != null) ivCheckBox.setSelected(isSelected);
    }

    public void setChooseMode(boolean isChooseMode) {
        this.isChooseMode = isChooseMode;
    }

    /**
     * A null dict yields an Asana with only defaults. The thumb is set through setAsanaThumb, so
     * asanaThumbId is resolved as for an asana read from the database.
     */
    public static Asana initWithDict(PListXMLHandler.PList.Dict dict) {
        Asana newItem = new Asana();
        if (dict != null) {
            newItem.asanaDuration = dict.getConfigurationInteger(DURATION_KEY);
            newItem.asanaFullscreenPhoto = dict.getConfiguration(FULSSCREEN_PHOTO_KEY);
            newItem.asanaIdentifier = dict.getConfiguration(IDENTIFIER_KEY);
            newItem.asanaInfo = dict.getConfiguration(INFORMATION_KEY);
            newItem.asanaLeveIdentifier = dict.getConfigurationInteger(LEVEL_KEY);
            newItem.asanaName = dict.getConfiguration(NAME_KEY);
            newItem.asanaPhoto = dict.getConfiguration(PHOTO_KEY);
            newItem.asanaTypeIdentifier = dict.getConfigurationInteger(POSITION_TYPE_KEY);
            newItem.asanaSanskritName = dict.getConfiguration(SANSKRIT_NAME_KEY);
            newItem.setAsanaThumb(dict.getConfiguration(THUMB_KEY));
            newItem.asanaVoice = dict.getConfiguration(VOICE_KEY);
            newItem.asanaVideo = dict.getConfiguration(VIDEO_KEY);
        }
        return newItem;
    }

    public int getOwn() {
        return isOwn;
    }

    public void setOwn(int own) {
        this.isOwn = own;
    }

    public String getAsanaLevelName() {
        return asanaLevelName;
    }

    public String getAsanaTypeName() {
        return asanaTypeName;
    }

    public void setAsanaTypeName(String asanaTypeName) {
        this.asanaTypeName = asanaTypeName;
    }

    public String getAsanaIdentifier() {
        return asanaIdentifier;
    }

    public void setAsanaIdentifier(String asanaIdentifier) {
        this.asanaIdentifier = asanaIdentifier;
    }

    public String getAsanaVideo() {
        return asanaVideo;
    }

    public void setAsanaVideo(String asanaVideo) {
        this.asanaVideo = asanaVideo;
    }

    public String getAsanaBreathingVideo() {
        return asanaBreathingVideo;
    }

    public void setAsanaBreathingVideo(String asanaBreathingVideo) {
        this.asanaBreathingVideo = asanaBreathingVideo;
    }

    public int getBreathCount() {
        return breathCount;
    }

    /**
     * Derives seconds per breath from the current duration, rounded up, so asanaDuration must be
     * set first. Example: duration 30 and 4 breaths give ceil(7.5) = 8; a later edit to 5 breaths
     * then sets the duration to 40.
     */
    public void setBreathCount(int breathCount) {
        this.breathCount = breathCount;
        oneBreathStep = (int) Math.ceil((double) asanaDuration / breathCount);
    }

    public int isBreathing() {
        return isBreathing;
    }

    public void setBreathing(int isBreathing) {
        this.isBreathing = isBreathing;
    }

    public int getAsanaThumbId() {
        return asanaThumbId;
    }

    public String getAsanaVoice() {
        return asanaVoice;
    }

    public void setAsanaVoice(String asanaVoice) {
        this.asanaVoice = asanaVoice;
    }

    public String getAsanaPhoto() {
        return asanaPhoto;
    }

    public void setAsanaPhoto(String asanaPhoto) {
        this.asanaPhoto = asanaPhoto;
    }

    public void setAsanaSanskritName(String asanaSanskritName) {
        this.asanaSanskritName = asanaSanskritName;
    }

    public void setAsanaName(String asanaName) {
        this.asanaName = asanaName;
    }

    public void setAsanaThumb(String asanaThumb) {
        // Resolving right after the name is stored keeps asanaThumbId in step with asanaThumb.
        this.asanaThumb = asanaThumb;
        this.asanaThumbId = getResourceIdByName();
    }

    public void setAsanaLevelName(String asanaLevelName) {
        this.asanaLevelName = asanaLevelName;
    }

    public void setAsanaPositionType(String asanaPositionType) {
        this.asanaPositionType = asanaPositionType;
    }

    public void setAsanaId(String asanaId) {
        this.asanaId = asanaId;
    }

    public String getAsanaId() {
        return asanaId;
    }

    public String getAsanaSanskritName() {
        return asanaSanskritName;
    }

    public String getAsanaInfo() {
        return asanaInfo;
    }

    public void setAsanaInfo(String asanaInfo) {
        this.asanaInfo = asanaInfo;
    }

    public String getAsanaName() {
        return asanaName;
    }

    public String getAsanaThumb() {
        return asanaThumb;
    }

    // Looks up a bundled drawable named after the thumb file (extension cut off, dots as underscores)
    private int getResourceIdByName() {
        // 0 is the not-found result; showTo then loads the thumb from a file instead.
        int  resourceIditem = 0;
		try {
			// Drops the last four characters, e.g. ".png", then swaps dots for underscores, as
			// drawable field names hold no dots: "a.b.png" becomes "a_b". A null or too-short name
			// throws and lands in the catch, giving 0.
			String imgName = asanaThumb.substring(0, asanaThumb.length() - 4).replace(
					".", "_");
			// Reflection finds the static field of that name in the generated drawable class;
			// getInt ignores its argument for a static field.
			Field f = R.drawable.class.getField(imgName);
			 resourceIditem = f.getInt(f);
		} catch (Exception e) {
			Log.i(TAG, "No resource with name specified");
		}
		return resourceIditem;
    }

    @Override
    public void showTo(Activity ctx, View mView, final int pos, int itemType) {
        View item = mView;
        // Screen density, used below to turn dp widths into pixels.
        float scale = ctx.getResources().getDisplayMetrics().density;
        TextView tvAsanaTitle = (TextView) item.findViewById(R.id.asanaTitle);
        tvAsanaTitle.setText(asanaSanskritName);
        TextView tvAsanaDescr = (TextView) item.findViewById(R.id.asanaDescr);
        tvAsanaDescr.setText(asanaName);
        ImageView ivAsanaThumb = (ImageView) item.findViewById(R.id.asanaThumb);
        // A nonzero id means a bundled drawable; otherwise the thumb is read from the thumbs
        // folder under the app data path. With the file missing the image is cleared; a file that
        // fails to decode leaves the view showing what it had.
        if (asanaThumbId != 0) {
            ivAsanaThumb.setImageResource(asanaThumbId);
        } else {
            String path = Constants.getDataPath(ctx, "/thumbs/")
                    + asanaThumb;
            if (FileUtils.cheackFileExist(path)) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    ivAsanaThumb.setImageBitmap(bitmap);
                }
            } else {
                ivAsanaThumb.setImageDrawable(null);
            }
        }
        // Choose mode wins over edit mode when both flags are set.
        if (isChooseMode) {
            ivCheckBox = (ImageView) item.findViewById(R.id.checkImg);
            // 190 dp in pixels, e.g. 380 at density 2.0.
            tvAsanaDescr.setWidth((int) (190 * scale));
            tvAsanaTitle.setWidth((int) (190 * scale));
            ivCheckBox.setVisibility(View.VISIBLE);
            ivCheckBox.setSelected(isSelected);
        } else if (isEditMode) {
            tvAsanaDescr.setVisibility(View.GONE);
            final EditText etSeconds = (EditText) item
                    .findViewById(R.id.secondsField);
            etSeconds.setVisibility(View.VISIBLE);
            // Focus is cleared before this asana's listener is attached, so any focus loss caused
            // here goes to the listener already on the view.
            etSeconds.clearFocus();
            etSeconds
                    .setText(isBreathing == 1 ? String.valueOf(breathCount)
                            : String.valueOf(asanaDuration));
            etSeconds
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean isFocused) {
                            // isBreathing 0 edits seconds; any other value edits breaths.
                            if (isBreathing == 0) {
                                // Input is committed only when focus leaves the field. Empty,
                                // non-positive or unparsable text reverts to the stored value.
                                if (!isFocused) {
                                    if (!etSeconds.getText().toString()
                                            .equals("")
                                            && parseCount(etSeconds
                                            .getText().toString()) > 0) {
                                        // The text already passed parseCount, so this parse
                                        // succeeds; the new seconds go straight into asanaDuration
                                        // and the owner is told through onDurationChange.
                                        asanaDuration = Integer.valueOf(etSeconds
                                                .getText().toString());
                                        if (onItemEdit != null) {
                                            onItemEdit.onDurationChange();
                                        }
                                    } else {
                                        etSeconds
                                                .setText(String
                                                        .valueOf(asanaDuration));
                                    }
                                } else {
                                    // On gaining focus the cursor moves to the end of the text.
                                    etSeconds.setSelection(etSeconds.getText()
                                            .length());
                                }
                            } else {
                                if (!isFocused) {
                                    if (!etSeconds.getText().toString()
                                            .equals("")
                                            && parseCount(etSeconds
                                            .getText().toString()) > 0) {
                                        // Breath edits rescale the duration by the step
                                        // setBreathCount fixed, e.g. step 8 and 5 breaths give 40
                                        // seconds; the step itself is not recomputed.
                                        breathCount = Integer.valueOf(etSeconds
                                                .getText().toString());
                                        asanaDuration = oneBreathStep
                                                * breathCount;
                                    } else {
                                        etSeconds.setText(String
                                                .valueOf(breathCount));
                                    }
                                } else {
                                    etSeconds.setSelection(etSeconds.getText()
                                            .length());
                                }

                            }
                        }
                    });
            TextView tvSec = (TextView) item.findViewById(R.id.secondsTitle);
            // The unit label is chosen once at bind time from the text just set: in breathing mode
            // Times for a count above 1 and Time otherwise, else Sec.
            tvSec.setText(isBreathing == 1 ? Integer.valueOf(etSeconds
                    .getText().toString()) > 1 ? ctx.getString(R.string.Times)
                    : ctx.getString(R.string.Time) : ctx.getString(R.string.Sec));
            tvSec.setVisibility(View.VISIBLE);

            ImageView ivDelete = (ImageView) item.findViewById(R.id.deleteIcon);
            // Delete reports the position given to showTo, so the owner removes by index.
            ivDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onItemEdit != null) {
                        onItemEdit.onDelete(pos);
                    }
                }
            });
        }

    }

    // The typed count, or 0 for text that is no int, e.g. one too large.
    private static int parseCount(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int compareTo(Asana mAsana) {
        // Case-insensitive order on Sanskrit names, so "Tadasana" and "tadasana" compare equal.
        return this.asanaSanskritName
                .compareToIgnoreCase(mAsana.getAsanaSanskritName());
    }
}
