/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation set to last that long. A listener hides the panel with GONE whenever an animation it
 * is attached to ends. SavedState carries a visibility value through a Parcel.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;

    private boolean isPanelOpen = false;

    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleables.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; 300 ms is used when that
        // attribute is absent.
        animationDuration = array.getInt(0, 300);
        array.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Setting the duration after loading overrides whatever duration the animation resource
        // declares.
        slideAnimation.setDuration(animationDuration);
    }

    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * Values must be read in the same order writeToParcel writes them: the superclass state
         * first, then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking space in the layout once the
            // animation finishes.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }
    };
}
