package com.example.pdfmaker.service.createpdf.model;

import com.itextpdf.text.BaseColor;

/**
 * Text that WatermarkPageEvent draws across the middle of every page, turned by rotationAngle
 * degrees.
 */
public class Watermark {
    public String watermarkText = "";
    public int textSize = 50;
    public int rotationAngle = 45;
    public BaseColor textColor = BaseColor.LIGHT_GRAY;
}
