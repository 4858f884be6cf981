/*
 * Dialog callback that, on OK, copies the PdfFile's fileName into the activity's title view;
 * cancel leaves the title unchanged.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.PdfFile;

class TitleUpdateCallback implements BaseDialogView.IOnClickedCallback {
        final MulEditPageActivity activity;

        final PdfFile pdfFile;


        TitleUpdateCallback(MulEditPageActivity mulEditPageActivity, PdfFile pdfFile) {
            activity = mulEditPageActivity;
            this.pdfFile = pdfFile;
        }

        @Override
        public void onOk() {
            // fileName is read when onOk fires, not at construction, so the title shows the file's
            // name at that moment.
            activity.txv_common_title.setText(pdfFile.fileName);
        }

        @Override
        public void onCancel() {

        }
    }
