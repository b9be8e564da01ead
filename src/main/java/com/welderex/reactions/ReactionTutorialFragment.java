/*
 * Shows the reactions tutorial with an endlessly repeating hand pointer animation and tells the
 * hosting activity when the tutorial is shown or dismissed. The activity must implement
 * TutorialActionListener; onAttach casts it and fails otherwise. onCreateView wires the close
 * button, the next button and a swipe-down gesture to the same dismiss callback and starts the
 * animation, which onDestroyView cancels. setUserVisibleHint reports onTutorialShown when the
 * fragment becomes visible.
 */
package com.welderex.reactions;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.welderex.utils.DimensionUtils;
import com.welderex.utils.SwipeGestureHandler;
import com.live.hootout.R;

import java.lang.ref.WeakReference;

/**
 * Tutorial screen explaining feed reactions.
 */
public class ReactionTutorialFragment extends Fragment implements View.OnClickListener {

    /**
     * Milliseconds for one downward slide of the pointer.
     */
    private static final long HAND_POINTER_ANIM_DURATION= 2000;

    private TextView btnCloseTutorial;
    private TextView btnNext;
    private TextView handPointerIcon;
    private TextView swipeDownText;

    private TutorialActionListener tutorialListener;
    /**
     * Created in onCreateView and cancelled in onDestroyView. Its update listener references
     * handPointerIcon, so it has to stop along with the view.
     */
    private ValueAnimator animator;

    public ReactionTutorialFragment() {
        // Required empty public constructor
    }

    private void startAnimations() {
        animateHandPointer();
    }

    private void animateHandPointer() {
        // Animates from 0 to 80dp converted to pixels; each update applies the current value as
        // the pointer's vertical offset.
        animator = ValueAnimator.ofFloat(0f, DimensionUtils.dpToPx(80));

        animator.setDuration(HAND_POINTER_ANIM_DURATION)
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translation = (float)animation.getAnimatedValue();
                handPointerIcon.setTranslationY(translation);
            }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // With RESTART the value jumps back to 0 after each 2000 ms pass, so the pointer slides
        // down, snaps back up and slides down again until cancelled.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReactionTutorialFragment.
     */
    public static ReactionTutorialFragment newInstance() {
        ReactionTutorialFragment fragment = new ReactionTutorialFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface causes a RuntimeException at attach
            // time instead of a later failure.
            tutorialListener = (TutorialActionListener)context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement OnActionListener");
        }

        WeakReference<Context> contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            // Both buttons dismiss the tutorial the same way.
            case R.id.btn_close_tutorial:
            case R.id.btn_next:
                tutorialListener.onTutorialDismissed();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_reaction_tutorial, container, false);
        btnCloseTutorial = rootView.findViewById(R.id.btn_close_tutorial);
        ConstraintLayout layoutSwipeDown = rootView.findViewById(R.id.layout_swipe_down_to_close);
        btnNext = rootView.findViewById(R.id.btn_next);
        handPointerIcon = rootView.findViewById(R.id.text_icon_hand_pointer);
        swipeDownText = rootView.findViewById(R.id.text_swipe_down_string);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size without scaling
        // it a second time.
        swipeDownText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.tutorial_swipe_down_to_close));

        btnCloseTutorial.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // Touches anywhere on the root view are checked for a swipe down, which dismisses the
        // tutorial like the buttons do.
        rootView.setOnTouchListener(new SwipeGestureHandler(getContext()) {
            @Override
            public void onSwipeDown(float fraction) {
                super.onSwipeDown(fraction);
                tutorialListener.onTutorialDismissed();
            }
        });

        startAnimations();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the infinite animation before the view goes away. animator is always set by this
        // point, because onCreateView starts it.
        animator.cancel();
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible is reported; hiding the fragment calls nothing.
        if(isVisibleToUser)
            tutorialListener.onTutorialShown();
    }

    public interface TutorialActionListener {
        public void onTutorialDismissed();
        public void onTutorialShown();
    }
}
