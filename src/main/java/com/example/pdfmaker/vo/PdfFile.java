/*
 * Database entity for a PDF document or folder row, stored through DBService in table pdf_file
 * with xUtils column annotations. The static helpers build a PDF from a list of ImageFile pages.
 * Each page is tied to the PDF id, reset to its view image with no filter, temp path or crop,
 * given a sort order and saved, while the PDF's length adds up the page file sizes.
 * getDefaultFileName makes a name that is not yet in the database. readPdfConfig resolves the
 * settings for one PDF and falls back to the globally saved settings.
 */
package com.example.pdfmaker.vo;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "pdf_file")
public class PdfFile implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String FILE_TYPE_MYDEVICE = "mydevice";  // 我的设备

	public static final String FILE_TYPE_FOLDER = "folder";  // 文件夹
	public static final String FILE_TYPE_FILE = "file";  // 文件

	@Column(name = "id", isId = true)
	public String id; // 识别id
	
	@Column(name = "fileRelPath")
	public String fileRelPath; // Pdf文件相对路径
	
	@Column(name = "thumbPath")
	public String thumbPath; // 首页缩略图路径
	
	@Column(name = "fileName")
	public String fileName; // pdf文件名称
	
	@Column(name = "fileNamePinyin")
	public String fileNamePinyin; // pdf文件名称拼音前缀
	
	@Column(name = "filePath")
	public String filePath; // pdf文件路径
	
	@Column(name = "length")
	public Long length; // pdf文件大小

	@Column(name="lastModified")
	public Long lastModified;  // 最后更新时间

	@Column(name="createTime")
	public long createTime;  // 创建时间

	@Column(name = "type")
	public String type; // folder=文件夹 file=文件
	
	@Column(name = "pageNum")
	public int pageNum; //pdf总页数
	
	@Column(name = "fileCount")
	public long fileCount; // 文件夹下的文件数
	
	@Column(name = "pid")
	public String pid; // 上级文件夹的id
	
	@Column(name = "pdfConfig")
	public String pdfConfig; // pdf配置（JSON）
	
	@Column(name = "password")
	public String password; //pdf保护密码

	public int checked = 0; //是否选中

	/**
	 * Builds an unsaved record with a new GUID, a unique default name, and createTime and
	 * lastModified set to the same instant; length stays null.
	 */
	public static PdfFile newInstance() {
		PdfFile pdfFile = new PdfFile();
		pdfFile.id = Utility.getGUID();
		pdfFile.fileName = PdfFile.getDefaultFileName();
		pdfFile.createTime = new Date().getTime();
		pdfFile.filePath = "";
		pdfFile.lastModified = pdfFile.createTime;
		return pdfFile;
	}
	
	public static PdfFile saveNewPdfFile(ArrayList<ImageFile> imageFiles) {
		return saveNewPdfFile(imageFiles, "");
	}
	
	public static PdfFile saveNewPdfFile(ArrayList<ImageFile> imageFiles, String initName) {
		// An empty list creates nothing and returns null, which is also the result when the final
		// save fails.
		if(imageFiles.size() == 0) {
			return null;
		}

		PdfFile pdfFile = new PdfFile();
		pdfFile.id = Utility.getGUID();
		pdfFile.fileName = getDefaultFileName(initName);
		pdfFile.filePath = "";
		pdfFile.lastModified = new Date().getTime();
		pdfFile.length = 0L;
		// pageNum counts every entry of the list, add-mark entries included.
		pdfFile.pageNum = imageFiles.size();
		
		int idx = 0;
		for(ImageFile it: imageFiles) {
			it.pdfId = pdfFile.id;
			// Add-mark entries get the pdfId but are neither reset nor saved, and they don't
			// advance idx, so saved pages get sort values 0, 1, 2 with no gaps.
			if(it.isAddMark()) {
				continue;
			}
			
			it.filterType = -1;

			it.imagePath = it.getViewImagePath();
			it.imageFilterPath = "";
			it.imageTmpPath = "";
			it.cropRealPoints = null;
			
			it.sort = idx;
			pdfFile.length += FileUtils.getFileLength(it.imagePath);
			DBService.getInstance().saveOrUpdate(it);
			idx++;
		}
		pdfFile.thumbPath = imageFiles.get(0).getViewImagePath();
		if(DBService.getInstance().saveOrUpdate(pdfFile)) {
			return pdfFile;
		}
		return null;
	}
	
	public static void updatePdfImageFiles(PdfFile pdfFile, ArrayList<ImageFile> imageFiles) {
		if(pdfFile == null) {
			return;
		}
		// A record from newInstance has a null length, so it is zeroed before each page's size is
		// added to it.
		if(pdfFile.length == null) {
			pdfFile.length = 0L;
		}
		
		int idx = 0;
		for(ImageFile it: imageFiles) {
			it.pdfId = pdfFile.id;
			if(it.isAddMark()) {
				continue;
			}
			
			it.filterType = -1;

			it.imagePath = it.getViewImagePath();
			it.imageFilterPath = "";
			it.imageTmpPath = "";
			it.cropRealPoints = null;
			
			it.sort = idx;
			pdfFile.length += FileUtils.getFileLength(it.imagePath);
			DBService.getInstance().saveOrUpdate(it);
			idx++;
		}
		
		pdfFile.lastModified = new Date().getTime();
		pdfFile.pageNum = imageFiles.size();
		DBService.getInstance().saveOrUpdate(pdfFile);
	}
	
	public static String getDefaultFileName() {
		return getDefaultFileName("");
	}
	
	public static String getDefaultFileName(String initName) {
		int i = 1;
		String defaultName = "";
		// The default is a flavor-specific string resource, a space, and today's date in
		// MM_dd_yyyy form; if neither package check matches, it is empty.
		SimpleDateFormat  dateFormat = new SimpleDateFormat("MM_dd_yyyy");
		if(PackageConfigUtils.isPackageMaker()) {
			defaultName = String.format(PdfApplication.getContext().getString(R.string.image_to_pdf) + " " + dateFormat.format(new Date()));
		} else if(PackageConfigUtils.isPackageScanner()) {
			defaultName = String.format(PdfApplication.getContext().getString(R.string.app_name) + " " + dateFormat.format(new Date()));
		}
		
		String pdfFilename = defaultName;
		// A non-empty initName replaces the default before the uniqueness check.
		if(!Utility.isNullOrEmpty(initName)) {
			pdfFilename = initName;
		}
		// When the name is taken, numbered suffixes are tried in order: with "Scan" and "Scan(1)"
		// both present, the result is "Scan(2)". If every suffix below
		// ConstValue.MAX_FILE_FOLDER_NUM is taken, the last one tried is returned.
		if(DBService.getInstance().queryExistFileName(pdfFilename, false)) {
			String baseName = pdfFilename;
			for(i = 1; i < ConstValue.MAX_FILE_FOLDER_NUM; i++) {				
				pdfFilename = baseName + "(" + i + ")";
				if(!DBService.getInstance().queryExistFileName(pdfFilename, false)) {
					break;
				}
			}
		}
		return pdfFilename;
	}
	
	public PdfConfigModel readPdfConfig(){
		PdfFile pdfFile = null;
	    PdfConfigModel mPdfConfig= null;
		// When the stored row is found, its pdfConfig overwrites this object's field, so the
		// database copy wins over unsaved in-memory changes.
		pdfFile = DBService.getInstance().queryPdfById(id);
        if (pdfFile != null ) {
        	pdfConfig = pdfFile.pdfConfig;
        }
		if(!Utility.isNullOrEmpty(pdfConfig)){
			try {
				JSONObject jsonObject = new  JSONObject(pdfConfig);
				mPdfConfig = JsonToEntity.jsonToEntity(jsonObject,PdfConfigModel.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
		}
		// A missing, empty or unparsable JSON config falls back to the global settings file, which
		// in turn falls back to an A4 default.
		if (mPdfConfig == null){
			mPdfConfig = PdfConfigModel.readPdfSettingConfig();
		}
		return mPdfConfig;
	}
}
