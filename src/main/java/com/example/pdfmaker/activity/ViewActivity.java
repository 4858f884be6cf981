/*
 * Displays one PDF with the PDFView library and a page counter, taking the PdfFile from the
 * "pdfFile" intent extra. The file is loaded in onResume and the extra is then removed, so a later
 * resume without a new intent keeps the current document instead of reloading it. onNewIntent
 * stores a new intent for the next onResume to pick up. The toolbar and bottom buttons hand the
 * loaded PdfFile to FileService, and both the back button and the back key return to MainActivity.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

public class ViewActivity extends BaseActivity implements OnPageChangeListener,
		OnLoadCompleteListener, OnPageErrorListener {

	@ViewInject(R.id.pdfView)
	private PDFView pdfView;
	@ViewInject(R.id.backView)
	private ImageView backView;
	@ViewInject(R.id.moreView)
	private ImageView moreView;
	@ViewInject(R.id.toolbarView)
	private RelativeLayout toolbarView;
	@ViewInject(R.id.bottomView)
	private RelativeLayout bottomView;
	@ViewInject(R.id.shareView)
	private TextView shareView;
	@ViewInject(R.id.pageNumView)
	private TextView pageNumView;
	@ViewInject(R.id.editView)
	private TextView editView;

	private FileService fileService;

	private PdfFile pdfFile;

	/**
	 * Zero-based page last reported by onPageChanged; it is also the starting page when a file is
	 * loaded, and nothing resets it when a different file arrives.
	 */
	private Integer pageNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mk_activity_view);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows reads the new file's extra.
		setIntent(intent);
	}

	@Override
	protected void initView() {
		super.initView();
		LauncherUtil.addAcvivity(this);

		fileService = new FileService();

		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ViewActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// pdfFile stays null until initData has loaded a file, and that null is what
				// FileService receives if tapped earlier.
				fileService.showFilePopwindow(ViewActivity.this, pdfFile, null, null);
			}
		});
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileService.editPdfFile(ViewActivity.this, pdfFile);
			}
		});
		shareView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				fileService.share(ViewActivity.this, pdfFile);
			}
		});

	}

	@Override
	protected void initData() {
		PdfFile pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
		if(pdfFile != null){
			this.pdfFile = pdfFile;
			pdfView.setBackgroundColor(getResources().getColor(R.color.dark));
			File file = new File(this.pdfFile.filePath);
			// The password stored on the PdfFile is handed to the viewer along with the starting
			// page and listeners.
			this.pdfView.fromFile(file).defaultPage(this.pageNumber)
					.onPageChange(this).password(this.pdfFile.password)
					.enableAnnotationRendering(true).onLoad(this).spacing(10)
					.onPageError(this).load();

			// Clears the extra so that resuming from another screen does not reload the document
			// and jump back to the stored page.
			getIntent().removeExtra("pdfFile");
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes the back key so it opens MainActivity and finishes, like the back button,
		// instead of the default back behaviour.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
			startActivity(new Intent(ViewActivity.this, MainActivity.class));
			this.finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void loadComplete(int nbPages) {
		// The counter starts on the first page, e.g. a 12-page file shows 1/12.
		pageNumView.setText("1/" + nbPages);
		//保存当前打开的文件总页数
		if(pdfFile.pageNum == 0){
			// The page count is stored only while the saved value is still 0; later opens leave
			// the database row untouched.
			pdfFile.pageNum = nbPages;
			DBService.getInstance().saveOrUpdate(pdfFile);
		}
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		pageNumber = page;
		// page is zero-based, so page 0 of 12 shows 1/12 and page 11 shows 12/12.
		pageNumView.setText((pageNumber + 1) + "/" + pageCount);
	}

	@Override
	public void onPageError(int page, Throwable t) {
		t.printStackTrace();
	}

}
