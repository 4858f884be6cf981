/*
 * Tells which of two fixed package names the running app has, so shared code can branch per app
 * variant.
 */
package com.example.pdfmaker.utils;

import com.example.pdfmaker.PdfApplication;

public class PackageConfigUtils {
    public static final String PACKAGE_NAME_MAKER = "pdfconverter.imagetopdf.jpgtopdf.jpg2pdf";
    public static final String PACKAGE_NAME_SCANNER = "document.pdf.scanner.scannerapp.pdfscanner";


    /**
     * Compares the application context's package name exactly; for any other package both checks
     * return false.
     */
    public static boolean isPackageScanner() {
        String packageName = PdfApplication.getContext().getPackageName();
        return packageName.equals(PACKAGE_NAME_SCANNER);
    }

    public static boolean isPackageMaker() {
        String packageName = PdfApplication.getContext().getPackageName();
        return packageName.equals(PACKAGE_NAME_MAKER);
    }
}
