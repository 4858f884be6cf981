/*
 * Plain holder for one text, its translation and both languages.
 */
package com.example.pdfmaker.vo;

public class Translation {
    public String originalText;  // 原文
    public String translatedText; // 译文
    public String sourceLanguage; // 原文语言
    public String targetLanguage; // 译文语言
}
