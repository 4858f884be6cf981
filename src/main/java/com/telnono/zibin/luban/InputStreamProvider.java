/*
 * Declares a source that opens an input stream, can be closed, and reports its path.
 */
package com.telnono.zibin.luban;

import java.io.IOException;
import java.io.InputStream;

/**
 * 该类提供高质量的输入流
 */
public interface InputStreamProvider{

  InputStream open() throws IOException;

  void close();

  String getPath();
}
