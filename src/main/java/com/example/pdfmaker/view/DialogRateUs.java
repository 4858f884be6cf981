/*
 * Shows a star-rating popup and sends the user either to the app's store page or to a feedback
 * screen. showDialogView logs a display event for the given source, shows the base dialog at 85%
 * of screen width, wires the close and cancel buttons, tags each star image with its 0-based
 * position and shrinks the stars on narrow screens. Tapping a star calls setRate, which stores the
 * count in nSelRateStar and redraws the stars. It then clicks tv_rate, whose listener picks the
 * store path for exactly five stars and the feedback path otherwise. The source value given to
 * showDialogView only decides which analytics events each tap logs. animation, setStarNormal and
 * animateLast chain a star-by-star flash followed by a swing of the last star.
 */
package com.example.pdfmaker.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogRateUs extends BaseDialogView {
    // ui
    RelativeLayout rl_container;
    ImageView img_face0;
    TextView tv_default_title;
    LinearLayout ll_container;
    LinearLayout ll_title;
    TextView tv_title;
    TextView tv_subtitle;
    LinearLayout ll_rate_container;
    TextView tv_rate;

    /**
     * Sources accepted by showDialogView. They pick only the analytics events, and
     * SOURCE_FROM_SHARE_4 logs none of them.
     */
    public static final int SOURCE_FROM_PAGELIST_1 = 1;
    public static final int SOURCE_FROM_EDIT_SHARE_2 = 2;
    public static final int SOURCE_FROM_DONE_3 = 3;
    public static final int SOURCE_FROM_SHARE_4 = 4;
    public static final int SOURCE_FROM_DONE_GOOD_5 = 5;

    final String TAG = "DialogRateUs";

    /**
     * Final scale of the expanding circle in animation: 11 from the constructor, or 9 once
     * showDialogView finds the screen narrower than 540 px.
     */
    float fScaleY;

    /**
     * Star count, 1-based, because setRate stores the tag plus 1. It stays 0 until a star is
     * tapped, and tv_rate treats every value except 5, including 0, as the feedback path.
     */
    int nSelRateStar = 0;

    public DialogRateUs(Context context) {
        super(context);

        fScaleY = 11;
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us, null);
    }

    public void showDialogView(int source) {
        // Analytics from
        if(source == SOURCE_FROM_PAGELIST_1) {
            FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMSAVE_DISPLAY");
        } else if(source == SOURCE_FROM_EDIT_SHARE_2) {
            FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMEXPORT_DISPLAY");
        } else if(source == SOURCE_FROM_DONE_3) {
            FirebaseUtils.logEventScanner("POPUP_RATE_DISPLAY");
        } else if(source == SOURCE_FROM_SHARE_4) {

        } else if(source == SOURCE_FROM_DONE_GOOD_5) {
            FirebaseUtils.logEventScanner("POPUP_RATEFROMGOOD_DISPLAY");
        }

        // The display event above is logged before this call, so it is logged even when getDlg()
        // then returns null and the method returns.
        super.showDialogView();
        if(getDlg() == null) return;

        // Tapping outside or pressing back also closes the dialog, without going through the
        // cancel listeners below.
        getDlg().setCanceledOnTouchOutside(true);
        getDlg().setCancelable(true);

        rl_container = (RelativeLayout)mView.findViewById(R.id.rl_container);
        // The container width is taken from screen pixels; for example, a 1080 px wide screen
        // gives (int)(1080 × 0.85) = 918.
        rl_container.getLayoutParams().width = (int)(mCtx.getResources().getDisplayMetrics().widthPixels * 0.85f);

        img_face0 = (ImageView)mView.findViewById(R.id.img_face_0);
        tv_default_title = (TextView)mView.findViewById(R.id.tv_default_title);

        ImageView imgClose = (ImageView)mView.findViewById(R.id.img_close);
        // The close icon logs a cancel event only for sources 1 and 2, while tv_cancel below also
        // covers sources 3 and 5.
        imgClose.setOnClickListener(v -> {
            // Analytics from
            if(source == SOURCE_FROM_PAGELIST_1) {
                FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMSAVE_CANCEL_TAP");
            } else if(source == SOURCE_FROM_EDIT_SHARE_2) {
                FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMEXPORT_CANCEL_TAP");
            }
            dismiss();
        });

        ll_title = (LinearLayout)mView.findViewById(R.id.ll_title);
        tv_title = (TextView)mView.findViewById(R.id.tv_title);
        tv_subtitle = (TextView)mView.findViewById(R.id.tv_subtitle);

        // Rate group
        ll_rate_container = (LinearLayout)mView.findViewById(R.id.ll_rate_container);

        tv_rate = (TextView)mView.findViewById(R.id.tv_rate);
        TextView tv_cancel = (TextView)mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(v -> {
            // Analytics from
            if(source == SOURCE_FROM_PAGELIST_1) {
                FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMSAVE_CANCEL_TAP");
            } else if(source == SOURCE_FROM_EDIT_SHARE_2) {
                FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMEXPORT_CANCEL_TAP");
            } else if(source == SOURCE_FROM_DONE_3) {
                FirebaseUtils.logEventScanner("POPUP_RATE_CANCEL_TAP");
            } else if(source == SOURCE_FROM_SHARE_4) {

            } else if(source == SOURCE_FROM_DONE_GOOD_5) {
                FirebaseUtils.logEventScanner("POPUP_RATEFROMGOOD_CANCEL_TAP");
            }
            dismiss();
        });

        // tag counts only ImageView children, so the first star gets 0 even if other views come
        // before it in ll_rate_container.
        int tag = 0;
        for(int i=0; i<ll_rate_container.getChildCount(); ++i) {
            View v = ll_rate_container.getChildAt(i);
            if(v instanceof ImageView) {
                ImageView iv = (ImageView) v;

                iv.setTag(tag);
                iv.setOnClickListener(imgRate_onClicked());

                ++tag;
            }
        }
        int nScreenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        // On screens under 540 px wide, every star image is set to 24 dp wide and the circle grows
        // only to 9 times its size.
        if(nScreenWidth < 540) {
            fScaleY = 9;
            int nWidthPx = Utility.dip2px(mCtx,24);
            for(int i=0; i<ll_rate_container.getChildCount(); ++i) {
                if(!(ll_rate_container.getChildAt(i) instanceof ImageView)) continue;

                if(ll_rate_container.getChildAt(i) instanceof ImageView) {
                    ImageView imageView = (ImageView)ll_rate_container.getChildAt(i);
                    imageView.getLayoutParams().width = nWidthPx;
                }
            }
        }

        tv_rate.setOnClickListener(v -> {
            // Only exactly five stars leads to the store. One to four stars, or tapping tv_rate
            // before any star, leads to feedback.
            if(nSelRateStar == 5) {
                // Analytics from
                if(source == SOURCE_FROM_PAGELIST_1) {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMSAVE_RATE_TAP");
                } else if(source == SOURCE_FROM_EDIT_SHARE_2) {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMEXPORT_RATE_TAP");
                } else if(source == SOURCE_FROM_DONE_3) {
                    FirebaseUtils.logEventScanner("POPUP_RATE_5STAR_TAP");
                } else if(source == SOURCE_FROM_SHARE_4) {

                } else if(source == SOURCE_FROM_DONE_GOOD_5) {
                    FirebaseUtils.logEventScanner("POPUP_RATEFROMGOOD_RATE_TAP");
                }
                // The five-star choice is recorded through SpUtils after the dialog is dismissed
                // and before the store is opened.
                mDlg.dismiss();
                SpUtils.setFiveStar();

                // The market: scheme is tried first. If no activity handles it,
                // ActivityNotFoundException falls back to the web store URL, and any failure of
                // that second attempt is ignored.
                final String appPackageName = mCtx.getPackageName();
                try {
                    mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    } catch (Exception e) {
                    }
                }
            } else {
                // The star count bundle is built on every feedback tap but sent only with the
                // SOURCE_FROM_DONE_3 event.
                Bundle bundle = new Bundle();
                bundle.putInt("star", nSelRateStar);

                // Analytics from
                if(source == SOURCE_FROM_PAGELIST_1) {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMSAVE_FEEDBACK_TAP");
                } else if(source == SOURCE_FROM_EDIT_SHARE_2) {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMEXPORT_FEEDBACK_TAP");
                } else if(source == SOURCE_FROM_DONE_3) {
                    FirebaseUtils.logEventScanner("POPUP_RATE_1234STAR_TAP", bundle);
                } else if(source == SOURCE_FROM_SHARE_4) {

                } else if(source == SOURCE_FROM_DONE_GOOD_5) {
                    FirebaseUtils.logEventScanner("POPUP_RATEFROMGOOD_FEEDBACK_TAP");
                }
                // The popup closes before ViewUtils opens the feedback screen.
                mDlg.dismiss();
                ViewUtils.showRateUsFeedback(mCtx, 2);
            }
        });
    }

    private View.OnClickListener imgRate_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the 0-based star position set in showDialogView. Because tv_rate is
                // clicked right after setRate, one star tap both marks the stars and immediately
                // takes the store or feedback path.
                final int iStar = Utility.getSafeInt32(v.getTag());
                setRate(iStar);

                tv_rate.performClick();
            }
        };
    }

    /**
     * Enables tv_rate, stores iStar + 1 and fills each ImageView whose child index is at most
     * iStar, emptying the rest. For example, iStar 2 gives nSelRateStar 3 with the first three
     * stars filled when the stars are the only children. The button text, title and face image
     * change only in the scanner package.
     */
    private void setRate(int iStar) {
        tv_rate.setEnabled(true);
        nSelRateStar = iStar + 1;

        for(int i=0; i<ll_rate_container.getChildCount(); ++i) {
            if(!(ll_rate_container.getChildAt(i) instanceof ImageView)) continue;

            ImageView iv = (ImageView)ll_rate_container.getChildAt(i);
            if(i <= iStar) iv.setImageResource(R.mipmap.star_check);
            else iv.setImageResource(R.mipmap.star_normal);
        }

        if(PackageConfigUtils.isPackageScanner()) {
            if (nSelRateStar == 5) {
                tv_rate.setText(R.string.rate_us_on_googleplay);
                tv_title.setText(R.string.rate_desc_default_1);
                img_face0.setImageResource(R.mipmap.ic_rate_face_five);
            } else {
                tv_rate.setText(R.string.feedback);
                tv_title.setText(R.string.rate_desc_default);
                img_face0.setImageResource(R.mipmap.ic_rate_face_other);
            }
        }
    }

    /**
     * Casts every child to ImageView without a type check, so it requires ll_rate_container to
     * hold nothing but star images.
     */
    private void setStarNormal() {
        for(int j=0; j<ll_rate_container.getChildCount(); ++j) {
            ImageView iv = (ImageView) ll_rate_container.getChildAt(j);
            iv.setImageResource(R.mipmap.star_normal);
        }
    }

    /**
     * Each step runs 160 ms after the call that schedules it and schedules the next position,
     * stopping once position reaches the child count. A step pulses its star from 1.2 down to 0.3
     * scale over 300 ms and fills it. It also adds a 10 dp circle over the star to rl_container,
     * which grows to fScaleY times its size while fading out over 1200 ms.
     */
    private void animation(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position < ll_rate_container.getChildCount()) {
                    ImageView iv = (ImageView) ll_rate_container.getChildAt(position);

                    int circleWidth = iv.getWidth();
                    int[] pos = new int[2];
                    iv.getLocationInWindow(pos);
                    Log.i(TAG, "pos: " + pos[0] + " " + pos[1]);

                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and lower, the window y position is moved up by 45 dp before
                        // the circle is placed.
                        pos[1] -= Utility.dip2px(mCtx, 45);
                    }

                    View view = new View(mCtx);
                    view.setBackgroundResource(R.drawable.shape_rate_circle);
                    int dim = Utility.dip2px(mCtx, 10);
                    RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(dim, dim);
                    // The star's width is used for both offsets to centre the circle; for example,
                    // a 72 px star with a 30 px circle gives 21 px added to each coordinate.
                    layoutParam.leftMargin = pos[0] + ((circleWidth - dim) / 2);
                    layoutParam.topMargin = pos[1] + ((circleWidth - dim) / 2);

                    view.setLayoutParams(layoutParam);
                    rl_container.addView(view);

                    ScaleAnimation animationScale = new ScaleAnimation(1.2f, 0.3f, 1.2f, 0.3f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                    animationScale.setDuration(300);
                    animationScale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    iv.startAnimation(animationScale);

                    iv.setImageResource(R.mipmap.star_check);

                    ScaleAnimation animationScaleX = new ScaleAnimation(1.0f, fScaleY, 1.0f, fScaleY, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                    AlphaAnimation animationAlpha = new AlphaAnimation(1.0f, 0.0f);
                    AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new LinearInterpolator());
                    set.setDuration(1200);
                    set.addAnimation(animationScaleX);
                    set.addAnimation(animationAlpha);
                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hides child position + 1 of rl_container, so each step's circle must
                            // land at that index. When the last star's set ends, all stars go back
                            // to unfilled and animateLast starts.
                            rl_container.getChildAt(position +1).setVisibility(View.GONE);
                            if(position + 1 == ll_rate_container.getChildCount()) {
                                setStarNormal();
                                animateLast();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    view.startAnimation(set);
                    animation(position+1);
                }
            }
        }, 160);
    }

    /**
     * Turns the last star from −45 to 0 degrees about its centre over 800 ms, repeating twice in
     * reverse, which gives three swings in total.
     */
    private void animateLast() {
        ImageView iv = (ImageView) ll_rate_container.getChildAt(ll_rate_container.getChildCount() - 1);

        RotateAnimation animation = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(800);
        animation.setRepeatCount(2);
        animation.setRepeatMode(Animation.REVERSE);

        iv.startAnimation(animation);
    }
}
