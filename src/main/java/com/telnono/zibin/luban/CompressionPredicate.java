package com.telnono.zibin.luban;

/**
 * A predicate used to decide whether to compress image or not.
 * 根据图片地址，确确定是否需要压缩的接口
 */
public interface CompressionPredicate{

  /**
   * Determine whether the input image path needs to be compressed.
   *
   * @param path The path of the input image.
   * @return A Boolean result represents whether the input image path needs to be compressed.
   */
  boolean apply(String path);
}
