package com.telnono.zibin.luban;

/**
 * 对压缩完成的图片，重命名图片名字的监听器
 */
public interface OnRenameListener{

  /**
   * Call before start compress
   *
   * @param filePath The path of the input image.
   */
  String rename(String filePath);
}
