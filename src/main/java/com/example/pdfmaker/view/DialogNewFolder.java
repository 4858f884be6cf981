/*
 * Asks for a name for a new folder and shows a generated, dated default as the hint. Confirming
 * with a typed name checks the database. A name that already exists gets an error toast, and the
 * dialog stays open. Confirming with an empty field uses a freshly generated default. The chosen
 * name goes to the callback after the dialog closes.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogNewFolder extends BaseDialogView {

    public interface IOnNewFolderCallback {
        void onNewFolder(String szFolderName);
    }

    public DialogNewFolder(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_new_folder, null);
    }

    public void showDialogView(IOnNewFolderCallback onNewFolderCallback) {
        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ViewGroup.LayoutParams lp = ll_container.getLayoutParams();
        lp.width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = (TextView) mView.findViewById(R.id.tv_confirm);


        EditText et_folder_name = (EditText) mView.findViewById(R.id.et_folder_name);
        // This is only a hint. An empty field on confirm calls getFolderName again, so the result
        // can differ if a matching folder was created in between or the date has changed.
        et_folder_name.setHint(getFolderName());

        ImageView img_clear = (ImageView) mView.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(v -> et_folder_name.setText(""));

        tv_cancel.setOnClickListener(v -> dismiss());

        tv_confirm.setOnClickListener(v -> {
            String szFolderName = et_folder_name.getText().toString();
            if (!Utility.isNullOrEmpty(szFolderName)) {
                // Only typed names are checked here. The generated name is already checked inside
                // getFolderName.
                boolean bExist = DBService.getInstance().queryExistFileName(szFolderName, true);
                if (bExist) {
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.folder_name_exist));
                    return;
                }
            } else {
                szFolderName = getFolderName();
            }

            dismiss();
            // onNewFolderCallback must be non-null. It receives either the typed name or the
            // generated one.
            onNewFolderCallback.onNewFolder(szFolderName);
        });
    }

    /**
     * Builds the base name as the new_folder string, an underscore, and the current date as
     * MM_dd_yyyy. If that exists, it tries suffixes (1), (2) and so on up to MAX_FILE_FOLDER_NUM -
     * 1, and returns the first one not found. For example, if the base and (1) exist but (2) does
     * not, the name with (2) is returned. If every suffix is taken, the last candidate tried is
     * returned.
     */
    private String getFolderName() {
        // The pattern uses the default locale. new Date() is evaluated again for each candidate
        // name.
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM_dd_yyyy");
        String szFolderName = mCtx.getResources().getString(R.string.new_folder) + "_" + outputFormat.format(new Date());
        boolean bExist = DBService.getInstance().queryExistFileName(szFolderName, true);
        if (bExist) {
            for (int i = 1; i < ConstValue.MAX_FILE_FOLDER_NUM; i++) {
                szFolderName = mCtx.getResources().getString(R.string.new_folder) + "_" + outputFormat.format(new Date()) + "(" + i + ")";
                bExist = DBService.getInstance().queryExistFileName(szFolderName, true);
                if (!bExist) {
                    return szFolderName;
                }
            }
        }

        return szFolderName;
    }
}
