/*
 * Empty class in the tools package with no members.
 */
package com.example.pdfmaker.activity.tools;

public class ScanIdCardActivity {
}
