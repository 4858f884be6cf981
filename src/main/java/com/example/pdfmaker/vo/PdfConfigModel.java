/*
 * Stores one set of PDF export settings by Java-serializing the whole object into a fixed file in
 * the app's cache directory, and reads it back from there. Both methods build the same path from
 * PdfApplication's context, so that context must exist before either runs. Any I/O or
 * deserialization failure is printed and swallowed. A failed save leaves the previous file in
 * place, and a missing or unreadable file yields a fresh model with pageSize "A4" and every int
 * field 0.
 */
package com.example.pdfmaker.vo;

import com.example.pdfmaker.PdfApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * pdf 配置信息
 */
public class PdfConfigModel implements Serializable{
	// pdf 配置文件名
    final static String PDF_SET_CONFIG = "pdfset.config";
    
    /** 页面尺寸*/
    public String pageSize;
    
	/** 边距*/
    public int margin;
	
	/** 显示模式*/
    public int direction;
    
    /** 页数*/
    public int number;
    
    /**图片质量*/
    public int quality;
    
    /** 密码保护*/
    public int password;
    
    /**
     * 保存pdf 设置配置文件
     *
     * @param mModelObj the m model obj
     */
    public static void savePdfSettingConfig(PdfConfigModel mModelObj) {
        String saveConfigPath = PdfApplication.getContext().getCacheDir()
            .getAbsolutePath() + File.separator
            + PdfConfigModel.PDF_SET_CONFIG;

        try {
            OutputStream ops = new FileOutputStream(saveConfigPath);
            try {
                // Closing the object stream flushes it and also closes ops; the finally block
                // still closes ops when writeObject throws.
                ObjectOutputStream ope = new ObjectOutputStream(ops);
                ope.writeObject(mModelObj);
                ope.close();
            } finally {
                ops.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取pdf 设置配置文件
     */
    public static PdfConfigModel readPdfSettingConfig() {
        String saveConfigPath = PdfApplication.getContext().getCacheDir()
            .getAbsolutePath() + File.separator
            + PDF_SET_CONFIG;

        PdfConfigModel mPdfConfigModel = null;
        try {
            InputStream ips = new FileInputStream(saveConfigPath);
            try {
                ObjectInputStream ois = new ObjectInputStream(ips);
                mPdfConfigModel = (PdfConfigModel) ois.readObject();
                ois.close();
            } finally {
                ips.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here means the file was missing, could not be read, or held a null object.
        if (mPdfConfigModel == null){
            mPdfConfigModel = new PdfConfigModel();
            mPdfConfigModel.pageSize="A4";
        }
        return mPdfConfigModel;
    }
}
