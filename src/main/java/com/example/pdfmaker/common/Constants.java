/*
 * Three fixed string tags, "maker", "reader" and "scanner", for callers to compare.
 */
package com.example.pdfmaker.common;

public interface Constants {
	String TYPE_MAKER = "maker";
	String TYPE_READER = "reader";
	String TYPE_SCANNER = "scanner";
}
