/*
 * Applies the activity's chosen filter type to every page in mArrayDatas except add-mark entries,
 * then moves on via the next button or refreshes the page list. doInBackground does the filtering
 * and logs one FILTERCHOICE_NEXT_TAP event at most, gated by the activity's shared
 * mIsFilterRecorded flag. onMainExecute then picks the follow-up from mszFrom.
 */
package com.example.pdfmaker.activity;

import android.os.Bundle;

import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.ImageFile;

class FilterApplyProgress implements ProgressDlg.EventsInProgressDlg {

        final MulEditPageActivity activity;

        FilterApplyProgress(MulEditPageActivity mulEditPageActivity) {
            activity = mulEditPageActivity;
        }

        @Override
        public Object doInBackground(String... strings) {
            for (ImageFile imageFile : activity.mArrayDatas) {
                // Add-mark entries are skipped entirely, so they are neither filtered nor used for
                // the logged event.
                if (imageFile.isAddMark()) {
                    continue;
                }
                activity.filterImage(imageFile, activity.mFilterType, -1);
                if (!activity.mIsFilterRecorded) {
                    String filter;
                    // Maps the filter type the image holds after filtering to an event label; any
                    // code outside 1 to 5 falls to the default label.
                    switch (imageFile.filterType) {
                        case 1:
                            filter = "no_shadow";
                            break;
                        case 2:
                            filter = "gray";
                            break;
                        case 3:
                            filter = "bw";
                            break;
                        case 4:
                            filter = "lighten";
                            break;
                        case 5:
                            filter = "magic";
                            break;
                        default:
                            filter = "orignal";
                            break;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("filter", filter);
                    bundle.putString("Apply_to_all_pages", "yes");
                    FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);
                }
                // Set after the first processed page, so later pages in this pass, and later
                // passes, skip the logging.
                activity.mIsFilterRecorded = true;
            }
            return null;
        }

        @Override
        public void onMainExecute(Object obj) {
            // When opened from "noShadow" the screen moves straight on by simulating a tap on
            // ll_next; otherwise the adapter redraws the newly filtered thumbnails.
            if ("noShadow".equals(activity.mszFrom)) {
                activity.ll_next.performClick();
            } else {
                activity.mAdapterImage.notifyDataSetChanged();
            }
        }
    }
