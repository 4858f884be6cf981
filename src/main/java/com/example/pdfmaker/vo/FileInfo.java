/*
 * Serializable holder pairing a File with encrypted and checked flags and an index.
 */
package com.example.pdfmaker.vo;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {
    public File file;
    public boolean isEncrypt;  // true：加密    false：没有加密
    public boolean isChecked; // true：到该位置   false：没有到该位置
    public int index;
}
