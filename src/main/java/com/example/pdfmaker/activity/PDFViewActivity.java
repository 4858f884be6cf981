/*
 * Opens a PDF file in a PDFView and keeps a "current/total" page counter in the header. navThis
 * packs the record, the path and the password into the intent. onCreate then runs initView, which
 * reads the record and path back and wires the header buttons, before initData, which loads the
 * file with that password; this order matters because filePath must be set before loading. The
 * viewer calls loadComplete when the document has loaded and onPageChanged as pages change, and
 * both write the counter.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

/**
 * Shows a PDF by path, with ViewActivity's layout: page counter, back and share. Edit and the
 * more menu work as in ViewActivity and are hidden for a file that has no record.
 */
public class PDFViewActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener {

	@ViewInject(R.id.pdfView)
	private PDFView pdfView;
	@ViewInject(R.id.backView)
	private ImageView backView;
	@ViewInject(R.id.moreView)
	private ImageView moreView;
	@ViewInject(R.id.shareView)
	private TextView shareView;
	@ViewInject(R.id.pageNumView)
	private TextView pageNumView;
	@ViewInject(R.id.editView)
	private TextView editView;

	private PdfFile pdfFile;
	private String filePath;

	public static void navThis(Context context, PdfFile pdfFile, String filePath) {
		navThis(context, pdfFile, filePath, null);
	}

	/**
	 * An empty filePath opens pdfFile.filePath, and a null password takes pdfFile.password.
	 */
	public static void navThis(Context context, PdfFile pdfFile, String filePath, String password) {
		Intent intent = new Intent(context, PDFViewActivity.class);
		intent.putExtra("pdfFile", pdfFile);
		// pdfFile may be null only when filePath is non-empty, because the fallback reads
		// pdfFile.filePath; the password line below already allows a null record.
		intent.putExtra("filePath", StringUtil.isEmpty(filePath) ? pdfFile.filePath : filePath);
		intent.putExtra("password", password == null && pdfFile != null ? pdfFile.password : password);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mk_activity_view);
		initView();
		initData();
	}

	@Override
	protected void initView() {
		super.initView();
		pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
		filePath = getIntent().getStringExtra("filePath");
		FileService fileService = new FileService();

		backView.setOnClickListener(view -> finish());
		// Shares the path taken from the intent, which is the file actually displayed, rather than
		// the record's own path.
		shareView.setOnClickListener(view -> showShared(filePath));
		// Without a record there is nothing to edit and no menu to show, so both buttons are
		// hidden; their listeners are still set below but cannot be reached while the views are
		// gone.
		if (pdfFile == null) {
			editView.setVisibility(View.GONE);
			moreView.setVisibility(View.GONE);
		}
		editView.setOnClickListener(view -> fileService.editPdfFile(this, pdfFile));
		moreView.setOnClickListener(view -> fileService.showFilePopwindow(this, pdfFile, null, null));
	}

	@Override
	protected void initData() {
		pdfView.setBackgroundColor(getResources().getColor(R.color.dark));
		// The password is the one navThis resolved, null when neither the caller nor the record
		// supplied one.
		pdfView.fromFile(new File(filePath)).password(getIntent().getStringExtra("password"))
				.onPageChange(this).enableAnnotationRendering(true).onLoad(this).spacing(10).load();
	}

	@Override
	public void loadComplete(int nbPages) {
		// The counter starts on the first page, so a 12-page file shows "1/12".
		pageNumView.setText("1/" + nbPages);
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		// page is zero-based, hence the +1: the third page of 12 shows "3/12".
		pageNumView.setText((page + 1) + "/" + pageCount);
	}
}
