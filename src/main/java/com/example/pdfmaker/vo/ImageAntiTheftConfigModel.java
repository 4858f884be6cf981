/*
 * Serializable holder of a hex colour string, text, transparency and font size.
 */
package com.example.pdfmaker.vo;

import java.io.Serializable;

/**
 *  设置防盗图
 */
public class ImageAntiTheftConfigModel  implements Serializable{
    public String hexColor;
    public String content;
    public int transparency;
    public int fontSize;

}
