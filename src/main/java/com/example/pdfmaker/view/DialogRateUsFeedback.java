/*
 * Shows a feedback popup where the user can pick preset reason chips, type free text, or both, and
 * then sends them in the background. showDialogView wires every listener and gives each chip a tag
 * holding a running index and a selection flag. A chip tap flips that flag and restyles the chip.
 * getSelectedTag rebuilds the selection from the tags each time it is called, and setSubmitEnable
 * uses that result together with the typed text to enable or disable submit. Submitting dismisses
 * the dialog, starts a thread that calls DataViewModel.feedback and shows a thanks toast.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.viewmodel.DataViewModel;

public class DialogRateUsFeedback extends BaseDialogView {

    /**
     * These three views are assigned only in showDialogView, so getSelectedTag, setSubmitEnable
     * and submit rely on it having run first.
     */
    TextView tv_submit;
    LinearLayout ll_item_container;
    EditText et_content;

    public DialogRateUsFeedback(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us_feedback, null);
    }

    public void showDialogView(int score) {
        FirebaseUtils.logEventScanner("POPUP_RATEFEEDBACK_DISPLAY");
        super.showDialogView();
        setWidthP90();

        ImageView img_face_0 = (ImageView) mView.findViewById(R.id.img_face_0);
        ll_item_container = (LinearLayout) mView.findViewById(R.id.ll_item_container);
        et_content = (EditText) mView.findViewById(R.id.et_content);
        tv_submit = (TextView) mView.findViewById(R.id.tv_submit);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);

        TextView tv_subtitle = (TextView) mView.findViewById(R.id.tv_subtitle);

        img_close.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_RATEFEEDBACK_CANCEL_TAP");
            dismiss();
        });

        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the submit state after every edit, so clearing the text with no chip
                // selected disables submit again.
                setSubmitEnable();
            }
        });

        // Each item's tag is "<index>-<state>", where state 1 means selected
        int nIndex = 0;
        // Indexes run on across rows rather than restarting in each row. For example, rows with 3
        // and 2 children get tags 0-0 to 2-0 and 3-0 to 4-0. Every direct child of each row is
        // treated as a chip.
        for(int i = 0; i < ll_item_container.getChildCount(); i++){
            LinearLayout linearLayout = (LinearLayout) ll_item_container.getChildAt(i);

            for(int j = 0; j < linearLayout.getChildCount(); j++){
                View view = linearLayout.getChildAt(j);
                view.setTag(nIndex + "-0");
                view.setOnClickListener(txtItemClicked());
                nIndex ++;
            }
        }

        tv_submit.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_RATEFEEDBACK_SUBMIT_TAP");
            submit(et_content.getText().toString());
        });

        tv_cancel.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_RATEFEEDBACK_CANCEL_TAP");
            dismiss();
        });

        // Scores 1 and 3 set the same large image, and only score 3 also shows the subtitle. Any
        // other score leaves both views as the layout defines them.
        if(score == 1) {
            img_face_0.setImageResource(R.mipmap.ic_feedback_large);
        }else if(score == 3){
            img_face_0.setImageResource(R.mipmap.ic_feedback_large);
            tv_subtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the chips in the same order as the tagging loop and returns the indexes of the
     * selected chips, comma-separated. For example, chips 0, 2 and 4 selected gives "0,2,4", and
     * no selection gives "".
     */
    private String getSelectedTag(){
        String szTag = "";
        for(int i = 0; i < ll_item_container.getChildCount(); i++){
            LinearLayout linearLayout = (LinearLayout) ll_item_container.getChildAt(i);
            for(int j = 0; j < linearLayout.getChildCount(); j++){
                TextView tv = (TextView) linearLayout.getChildAt(j);
                String tag = Utility.getSafeString(tv.getTag());

                if(tag.contains("-1")){
                    // Splits the tag on '-' and keeps the index part before the state.
                    szTag += Utility.getSafeInt32(tag.split("[-]")[0])  + ",";
                }
            }
        }

        // Removes the trailing comma. An empty string is left as it is.
        if(!Utility.isNullOrEmpty(szTag)){
            szTag = szTag.substring(0, szTag.length() -1);
        }

        return szTag;
    }

    /**
     * Submit is disabled only when no chip is selected and the text is empty. One chip or a single
     * typed character is enough to enable it.
     */
    private void setSubmitEnable(){
        String szTag = getSelectedTag();
        String szContent = et_content.getText().toString();

        if(Utility.isNullOrEmpty(szTag) && Utility.isNullOrEmpty(szContent)){
            tv_submit.setBackgroundResource(R.drawable.shape_button_background_disable);
            tv_submit.setEnabled(false);
        }else{
            tv_submit.setBackgroundResource(R.drawable.selector_blue);
            tv_submit.setEnabled(true);
        }
    }

    private void submit(String szContent){
        // The chip views stay referenced after dismiss, so getSelectedTag can still read their
        // tags on the next line.
        dismiss();

        // The chip selection is passed as the remark argument. The call runs on a new thread so it
        // stays off the UI thread, and the toast does not wait for its result.
        thread_feedback(szContent, getSelectedTag());
        Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.thanks_for_your_feedback));
    }

    /**
     * Each chip gets its own listener instance. A tap swaps the tag suffix between -0 and -1, sets
     * the matching background and text colour, and then re-checks whether submit should be
     * enabled.
     */
    private View.OnClickListener txtItemClicked(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                String szTag = Utility.getSafeString(tv.getTag());

                if(szTag.contains("-1")){
                    tv.setTag(szTag.replace("-1", "-0"));

                    tv.setBackgroundResource(R.drawable.shape_rate_us_feedback_normal);
                    tv.setTextColor(Color.parseColor("#1F2933"));
                }else {
                    tv.setTag(szTag.replace("-0", "-1"));

                    tv.setBackgroundResource(R.drawable.shape_rate_us_feedback_check);
                    tv.setTextColor(Color.parseColor("#ffffff"));
                }

                setSubmitEnable();
            }
        };
    }

    /**
     * Passes the typed text, the selected indexes, the FEEDBACK_RATE_US_2 type and an empty last
     * argument to the shared DataViewModel.
     */
    private void thread_feedback(String szContent, String szRemark){
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataViewModel.sharedInstance().feedback(szContent, szRemark, DataViewModel.FEEDBACK_RATE_US_2, "");
            }
        }).start();
    }
}
