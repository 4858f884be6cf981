/*
 * Named, tagged group of ImageFile entries with a selection flag.
 */
package com.example.pdfmaker.vo;

import java.util.List;

public class ImageFolder {
    public String name;   //文件夹名称
    public String tag;
    public List<ImageFile> imageFileList;
    public boolean isSelected;

}
