/*
 * Program model that also binds its own list row. The adapter calls showTo for each row, which
 * records that row's views in the object and works out whether the program may be opened. After
 * showTo the adapter attaches click listeners through the setters, and setOptionsMode slides the
 * edit and delete panel in or out. Because each object holds the views of the row it was last
 * bound to, the listener setters and setOptionsMode only work after a showTo. getComparator orders
 * programs by their rates, and getResourceId turns the image name into a drawable.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldaria.yogacom.pro.R;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Catalogue or user program. As a list row (program_list_row_edit) it shows
 * its thumb, name and duration; in edit mode a bookmark opens a panel with edit and delete.
 */
public class Program implements IVizualizer {

    /**
     * Sort keys for getComparator, applied in the order given.
     */
    public enum SortParameter {
        /**
         * The descending order comes from the comparator itself, which subtracts the first
         * program's rate from the second's.
         */
        LEVEL_RATE_DESCEDING, TARGET_RATE_DESCEDING
    }

    private final static String TAG = Program.class.getSimpleName();

    /**
     * The catalogue program open without premium, whose voices are the free content
     * (DBHelper.getAllFreeProgramVoices).
     */
    private final static int FREE_PROGRAM_ID = 6;

    private int id;
    private int originalId;
    private String name;
    private String image;
    private String information;
    private int duration; // seconds
    private boolean isReadonly;
    private String identifier;
    private int target;
    private int level;
    private int minAge;
    private int maxAge;
    private int minWeight; // kg
    private int maxWeight; // kg
    /**
     * These two rates are read only by getComparator; they have setters but no getters.
     */
    private int levelRate;
    private int targetRate;
    /**
     * True when the program may be opened. It is worked out on every showTo from the "premium"
     * preference and the id.
     */
    private boolean isPaid;
    /**
     * Set by the caller before showTo. It shows the bookmark switcher and hides the pro label.
     */
    private boolean isEditMode;
    /**
     * Whether the edit panel is open. It survives rebinding, so a recycled row reopens to match,
     * and the slide-out listener reads it to decide whether to hide the panel.
     */
    private boolean isOptionsOn;

    /**
     * Views of the last bound row, kept so that the adapter's listeners and setOptionsMode reach
     * them after showTo.
     */
    private Activity mActivity;
    private ViewSwitcher vsBookmark;
    private View ivBookmarkOpen;
    private View ivBookmarkClose;
    private View actionsPanel;
    private View editBtn;
    private View deleteBtn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOriginalId() {
        return originalId;
    }

    public void setOriginalId(int originalId) {
        this.originalId = originalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Whole minutes: 150 seconds give 2.
     */
    public int getDurationInMinutes() {
        return duration / 60;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(int minWeight) {
        this.minWeight = minWeight;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public void setLevelRate(int levelRate) {
        this.levelRate = levelRate;
    }

    public void setTargetRate(int targetRate) {
        this.targetRate = targetRate;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean isOptionsOn() {
        return isOptionsOn;
    }

    /**
     * Drawable named after the image file, extension cut off and dots as underscores:
     * "program_thumb_6.png" gives R.drawable.program_thumb_6. 0 when there is none.
     */
    public int getResourceId() {
        int resourceId = 0;
        try {
            // Cuts the last four characters, which matches a three-letter extension with its dot,
            // as in ".png". A null image or a shorter name throws here, and the catch turns that
            // into 0.
            String imgName = image.substring(0, image.length() - 4).replace(".", "_");
            // Looks the drawable up by name through reflection on the generated R.drawable class;
            // an unknown name throws NoSuchFieldException.
            Field f = R.drawable.class.getField(imgName);
            // The field is static, so the object passed to getInt is ignored.
            resourceId = f.getInt(f);
        } catch (Exception e) {
            Log.i(TAG, "No resource with name specified");
        }
        return resourceId;
    }

    /**
     * Orders programs by the given parameters in turn; the first one that differs decides.
     */
    public static Comparator<Program> getComparator(final SortParameter... sortParameters) {
        return new Comparator<Program>() {

            @Override
            public int compare(Program p1, Program p2) {
                int comparison;
                for (SortParameter parameter : sortParameters) {
                    switch (parameter) {
                        case LEVEL_RATE_DESCEDING:
                            // Higher rate first. With p1 at rate 3 and p2 at rate 5 the result is
                            // 2, so p1 sorts after p2.
                            comparison = p2.levelRate - p1.levelRate;
                            if (comparison != 0) return comparison;
                            break;
                        case TARGET_RATE_DESCEDING:
                            comparison = p2.targetRate - p1.targetRate;
                            if (comparison != 0) return comparison;
                            break;
                    }
                }
                // Programs equal on every parameter, or compared with no parameters at all, tie; a
                // stable sort such as Collections.sort keeps tied programs in their input order.
                return 0;
            }
        };
    }

    public void setOptionsClickListener(View.OnClickListener listener) {
        // These three setters use the views of the last bound row, so they must come after showTo;
        // before any showTo the view fields are still null.
        vsBookmark.setOnClickListener(listener);
    }

    public void setDeleteClickListener(View.OnClickListener listener) {
        deleteBtn.setOnClickListener(listener);
    }

    public void setEditClickListener(View.OnClickListener listener) {
        editBtn.setOnClickListener(listener);
    }

    /**
     * Opens or closes the edit/delete panel of the bound row. Animated, the panel slides in from
     * the right and out to the right, and the bookmark slides down open and up closed.
     */
    public void setOptionsMode(boolean isOptionsOn, boolean animate) {
        this.isOptionsOn = isOptionsOn;
        if (animate) {
            // The in and out animations are set before setDisplayedChild, which plays them.
            // Setting them to null makes an unanimated switch, as from showTo, snap at once.
            vsBookmark.setInAnimation(mActivity, isOptionsOn ? R.anim.slide_down : R.anim.slide_up);
            vsBookmark.setOutAnimation(mActivity, isOptionsOn ? R.anim.slide_up : R.anim.slide_down);
        } else {
            vsBookmark.setInAnimation(null);
            vsBookmark.setOutAnimation(null);
        }
        // The child is picked by its index, so this works whatever order the layout gives the two
        // bookmark images. Switching only when the child differs keeps an animation from replaying
        // on an unchanged row.
        int child = vsBookmark.indexOfChild(isOptionsOn ? ivBookmarkOpen : ivBookmarkClose);
        if (vsBookmark.getDisplayedChild() != child) {
            vsBookmark.setDisplayedChild(child);
        }

        int visibility = isOptionsOn ? View.VISIBLE : View.GONE;
        // Nothing is done when the panel already has the wanted visibility; closing a panel that
        // is already gone starts no slide.
        if (actionsPanel.getVisibility() == visibility) return;
        if (animate) {
            final View panel = actionsPanel;
            Animation slide = AnimationUtils.loadAnimation(mActivity,
                    isOptionsOn ? R.anim.slide_left : R.anim.slide_right);
            if (!isOptionsOn) {
                // The panel stays visible while it slides out and is hidden at the end, unless
                // it was opened again meanwhile.
                slide.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!Program.this.isOptionsOn) {
                            panel.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // Made visible first so the slide-in can be seen. On closing, the panel stays visible
            // until the listener hides it at the end.
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(slide);
        } else {
            // The unanimated path is the one showTo uses to reset a reused row.
            actionsPanel.setVisibility(visibility);
        }
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        mActivity = ctx;
        // Worked out again at every bind, so buying premium takes effect at the next redraw.
        // Program 6 is open even when premium is false.
        isPaid = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("premium", false)
                || id == FREE_PROGRAM_ID;

        ImageView ivThumb = (ImageView) mView.findViewById(R.id.programThumb);
        // User programs have no image; a reused row must not keep another program's thumb.
        if (image != null) {
            ivThumb.setImageResource(getResourceId());
        } else {
            ivThumb.setImageDrawable(null);
        }
        TextView tvName = (TextView) mView.findViewById(R.id.programName);
        tvName.setText(name);
        TextView tvDuration = (TextView) mView.findViewById(R.id.programDuration);
        // Whole minutes followed by the Min string: 150 seconds shows "2 " and that text.
        tvDuration.setText(String.valueOf(getDurationInMinutes()) + " "
                + ctx.getString(R.string.Min));

        // The listeners set after showTo read the row position from these tags.
        vsBookmark = (ViewSwitcher) mView.findViewById(R.id.viewSwitcher);
        ivBookmarkOpen = mView.findViewById(R.id.bookmarkOpen);
        ivBookmarkClose = mView.findViewById(R.id.bookmarkClose);
        vsBookmark.setTag(pos);
        vsBookmark.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        // The pro label marks locked programs only outside edit mode. Without premium, program 6
        // shows no label and every other program shows it.
        mView.findViewById(R.id.proLabel).setVisibility(!isEditMode && !isPaid ? View.VISIBLE : View.GONE);
        actionsPanel = mView.findViewById(R.id.actionsPanel);
        editBtn = mView.findViewById(R.id.editBtn);
        deleteBtn = mView.findViewById(R.id.deleteBtn);
        // Stops any slide still running on a recycled row before its panel state is set below.
        actionsPanel.clearAnimation();
        editBtn.setTag(pos);
        deleteBtn.setTag(pos);
        // Outside edit mode the panel stays closed whatever the options flag says.
        setOptionsMode(isEditMode && isOptionsOn, false);
    }
}
