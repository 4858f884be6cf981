/*
 * Reuses ImportActivity unchanged under a separate activity class name.
 */
package com.example.pdfmaker.activity;

public class MakerImportActivity extends ImportActivity {
}
