/*
 * Builds the tools tab from the tool_config.json asset, turning each top-level JSON entry into a
 * titled section whose children are laid out four to a TableRow. Every real tile carries its
 * class_name as a view tag, and one click listener dispatches on that tag: it logs an analytics
 * event, asks the hosting NewTabMainActivity for permission and opens the matching screen, or
 * sends non-VIP users to VipActivity. navPdfFileList stores its source key in mszFrom. getPdfFile
 * later passes that key to ToolsUtils when a browse result is copied to a temp file on a worker
 * thread and handed back on the UI thread.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfDocManagerSelectActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_tools)
public class FragmentTools extends BaseFragment {

    /**
     * Filled by the injection in setView, so it is null until setView has run; each top-level JSON
     * entry adds one section view here.
     */
    @ViewInject(R.id.ll_container)
    LinearLayout ll_container;

    /**
     * The source key last chosen through navPdfFileList. It starts empty, so getPdfFile passes an
     * empty key if no file-list tool was opened first.
     */
    String mszFrom = "";

    @Override
    public View setView(LayoutInflater inflater) {
        // Inflates the @ContentView layout and fills the @ViewInject fields; no parent container
        // is given.
        return x.view().inject(this,inflater,null);
    }

    @Override
    public void initControl(View v) {
        InputStream is = null;
        try {
            is = mCtx.getAssets().open("tool_config.json");
            // The whole asset is read into one buffer sized by available() and handed to
            // initLayout as a single string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);
            // The bytes are decoded as UTF-8 before JSON parsing.
            String json = new String(buffer, "utf-8");
            initLayout(json);
        } catch (Exception e) {
            // If the asset cannot be opened or read, the tab is left without sections and only a
            // stack trace is printed; JSON errors are caught separately inside initLayout.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether or not the layout was built.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * All setup happens in initControl, so nothing is loaded here.
     */
    @Override
    public void initData(View v) {

    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Logged every time the tab is selected, not only on first display.
        FirebaseUtils.logEvent("TOOLS_DISPLAY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request RQ_BROWSE_FILE carrying data is handled. Anything
        // else is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_BROWSE_FILE) {
            if (null != data) {
                final Uri uri = data.getData();
                // The dialog is shown before the background work starts, and both the success and
                // failure paths close it on the UI thread.
                mProgressDlg.showDialog();
                ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream mInput = mCtx.getContentResolver().openInputStream(uri);
                            String filePath = PathUtils.getFileTmpPath();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            // The temp file name is the current time to the millisecond with no
                            // extension, so the pattern yields 17 digits.
                            String newFileName = sdf.format(new Date());
                            final String szSavePath = filePath + File.separator + newFileName;
                            Utility.copyFile(mInput, new File(szSavePath));
                            ((Activity)mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // UI
                                    mProgressDlg.closeProgressDlg();
                                    getPdfFile(szSavePath);
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                            ((Activity)mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDlg.closeProgressDlg();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Hands a copied file to ToolsUtils together with the current mszFrom key. A null or empty
     * path returns early, and the callback ignores the image list it receives.
     */
    private void getPdfFile(String spath) {
        if (Utility.isNullOrEmpty(spath))
            return;
        ToolsUtils toolsUtils = ToolsUtils.shareInstance(mCtx);
        toolsUtils.handPdfToImage(spath, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List<ImageFile> imageList) {
            }
        });
    }

    /**
     * Builds one section per array entry: the title comes from the entry's name, and the children
     * are padded to a multiple of four and then split into rows. JSON errors stop building at the
     * failing entry, and sections already added stay in place.
     */
    private void initLayout(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                View view = LayoutInflater.from(mCtx).inflate(R.layout.item_tools_container,null);
                TextView tv_title =view.findViewById(R.id.tv_title);
                TableLayout tl_container = view.findViewById(R.id.tl_container);
                String name = object.optString("name");
                // The JSON name is resolved to display text through StringUtil.getRsString instead
                // of being shown directly.
                tv_title.setText(StringUtil.getRsString(mCtx, name));
                JSONArray children = object.optJSONArray("children");
                int childrenSize = children.length();
                // Example: 6 children give a remainder of 2, so 2 placeholders are appended,
                // making 8 children and two full rows; 8 children give a remainder of 0 and
                // nothing is added.
                int remainder = childrenSize % 4;
                if (remainder != 0) {
                    for (int j = 0; j < 4 - remainder; j++) {
                        JSONObject placeholder = new JSONObject();
                        placeholder.put("name","empty");
                        // Placeholders are appended to the parsed array itself, so the loop below
                        // sees the padded length.
                        children.put(placeholder);
                    }
                }

                // Because the length is now a multiple of four, j + 3 is always a valid index in
                // every pass.
                for (int j = 0; j < children.length(); j = j+4) {
                    TableRow tableRow = new TableRow(mCtx);
                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first row gets only a 20dp bottom margin; later rows also get a 10dp top
                    // margin, giving 30dp between rows.
                    layoutParams.setMargins(0, 0, 0, Utility.dip2px(mCtx, 20));
                    if (j > 0) {
                        layoutParams.setMargins(0, Utility.dip2px(mCtx, 10), 0, Utility.dip2px(mCtx, 20));
                    }
                    tableRow.setLayoutParams(layoutParams);
                    insertRow(tableRow, children.optJSONObject(j));
                    insertRow(tableRow, children.optJSONObject(j + 1));
                    insertRow(tableRow, children.optJSONObject(j + 2));
                    insertRow(tableRow, children.optJSONObject(j + 3));
                    tl_container.addView(tableRow);
                }
                // Sections are appended in the order they appear in the JSON array.
                ll_container.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one tile to the row. Width 0 with weight 1 makes the four tiles share the row width
     * equally, and an "empty" placeholder is still added as a blank view so columns stay aligned.
     */
    private void insertRow(TableRow tableRow, JSONObject object) {
        String itemName = object.optString("name");
        String image_res_name = object.optString("image_res_name");
        String drawable_res_name = object.optString("drawable_res_name");
        String className = object.optString("class_name");
        String tag = object.optString("tag");

        View view = LayoutInflater.from(mCtx).inflate(R.layout.item_tools,null);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        view.setLayoutParams(layoutParams);
        // Placeholders get no icon, text or click listener, so tapping them does nothing.
        if (!"empty".equals(itemName)) {
            ImageView icon = view.findViewById(R.id.img_icon);
            // The background is looked up among drawable resources and the foreground among mipmap
            // resources; a name that does not resolve yields null, which leaves that layer unset.
            icon.setBackground(getDrawableByStringName(drawable_res_name,"drawable"));
            icon.setImageDrawable(getDrawableByStringName(image_res_name, "mipmap"));
            icon.setTag(className);
            // The class_name tag on the tile view is what the click listener reads to choose the
            // action.
            view.setTag(className);
            view.setOnClickListener(toolsOnClicked());
            TextView tv_name = view.findViewById(R.id.tv_name);
            tv_name.setText(StringUtil.getRsString(mCtx, itemName));
        }

        tableRow.addView(view);
    }

    /**
     * A new listener is created for each tile, and all of them share one dispatch on the tag
     * string; a tag matching no branch does nothing.
     */
    private View.OnClickListener toolsOnClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String className = Utility.getSafeString(v.getTag());
                // This branch and the ImportPictureActivity branch both open ImportActivity with
                // the same "importPicture" key.
                if ("ImageToPdfActivity".equals(className)) {//图片转pdf
                    FirebaseUtils.logEventScanner("TOOLS_IMAGE2PDF_TAP");
                    ((NewTabMainActivity)mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            ImportActivity.navThis(mCtx, "importPicture", null, null);
                        }
                    });
                } else if ("PdfUnlockActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_PDFUNLOCK_TAP");
                    navPdfDocManagerSelect("pdfUnlock");
                } else if ("ScanIdCardActivity".equals(className)) {//证件复印
                    ((NewTabMainActivity)mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            NewCameraActivity.navThis(mCtx, "scanIdCard", "idCard");
                        }
                    });
                } else if ("NoShadowActivity".equals(className)) {
                    FirebaseUtils.logEvent("TOOLS_REMOVESHADOW_TAP");
                    ((NewTabMainActivity) mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            ImportActivity.navThis(mCtx, "noShadow", null, null);
                        }
                    });
                } else if ("ImageToTextActivity".equals(className)) {
                    FirebaseUtils.logEvent("TOOLS_IMAGE2TEXT_TAP");
                    // Image-to-text is VIP-gated: VIP users are taken to the camera after
                    // permission, and everyone else is sent to VipActivity with the
                    // "image_to_text" source.
                    if (GlobalSetting.isVip) {
                        ((NewTabMainActivity)mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                            @Override
                            public void onPermissionSuccess() {
                                NewCameraActivity.navThis(mCtx, "imageToText");
                            }
                        });
                    } else {
                        VipActivity.navThis(mCtx, "image_to_text");
                    }
                } else if ("ImportPictureActivity".equals(className)) {//导入本地
                    FirebaseUtils.logEvent("TOOLS_IMPORTPICTURE_TAP");
                    ((NewTabMainActivity) mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            ImportActivity.navThis(mCtx, "importPicture", null, null);
                        }
                    });
                } else if ("PdfExportToImageActivity".equals(className)) {//pdf转Image
                    FirebaseUtils.logEventScanner("TOOLS_PDF2IMAGE_TAP");
                    navPdfFileList("pdfToImage");
                } else if ("PdfToLongPictureActivity".equals(className)) {//pdf转长图
                    FirebaseUtils.logEvent("TOOLS_PDF2LONGPICTURE_TAP");
                    navPdfDocManagerSelect("pdfToLongImage");
                } else if ("PdfPasswordActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_PASSWORD_TAP");
                    navPdfDocManagerSelect("pdfPassword");
                } else if ("PdfMergeActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_PDFMERGE_TAP");
                    ((NewTabMainActivity)mCtx).onRequestPermissionStore(new NewTabMainActivity.IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            PdfMergeActivity.navThis(mCtx);
                        }
                    });
                } else if ("PdfExtractingActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_PDFSPLIT_TAP");
                    navPdfDocManagerSelect("pdfExtract");
                } else if ("PdfWatermarkActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_WATERMARK_TAP");
                    navPdfDocManagerSelect("pdfAntiWatermark");
                } else if ("PdfPageAdjustmentActivity".equals(className)) {
                    FirebaseUtils.logEventScanner("TOOLS_PAGEREORDER_TAP");
                    navPdfDocManagerSelect("pdfAdjustment");
                } else if ("PdfImportFileActivity".equals(className)) {
                    FirebaseUtils.logEvent("TOOLS_IMPORTFILES_TAP");
                    navPdfFileList("importFiles");
                } else if ("PdfSignatureActivity".equals(className)) {
                    FirebaseUtils.logEvent("TOOLS_PDFSIGN_TAP");
                    // Non-VIP users are sent to VipActivity with the "pdfToolsSign" source.
                    if (!GlobalSetting.isVip) {
                        VipActivity.navThis(mCtx, "pdfToolsSign");
                    }
                }
            }
        };
    }

    /**
     * Asks for storage permission, then opens the document selector with the given key. Unlike
     * navPdfFileList, it leaves mszFrom unchanged.
     */
    private void navPdfDocManagerSelect(final String szFrom) {
        ((NewTabMainActivity)mCtx).onRequestPermissionStore(new NewTabMainActivity.IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                PdfDocManagerSelectActivity.navThis(mCtx, szFrom);
            }
        });
    }

    /**
     * Sets mszFrom only after permission is granted, so a refused request keeps the previous key
     * for later getPdfFile calls.
     */
    private void navPdfFileList(final String szFrom) {
        ((NewTabMainActivity)mCtx).onRequestPermissionStore(new NewTabMainActivity.IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                mszFrom = szFrom;
                PdfFileListActivity.navThis(mCtx, szFrom);
            }
        });
    }


    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package,
     * and in that case null is returned instead of a Drawable.
     */
    private Drawable getDrawableByStringName(String name, String defType) {
        int id = getResources().getIdentifier(name,defType,mCtx.getPackageName());

        if (id == 0) {
            return null;
        }
        return getResources().getDrawable(id);
    }

    @Override
    public String getTitle() {
        // This fragment supplies no title.
        return null;
    }
}
