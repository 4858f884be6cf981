/*
 * Path and md5 pair that DataViewModel.downloadOcr fills from server JSON.
 */
package com.example.pdfmaker.vo;

public class OcrDataModel {
   public String path;
   public String md5;
}
