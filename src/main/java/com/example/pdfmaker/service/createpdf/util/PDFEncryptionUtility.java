package com.example.pdfmaker.service.createpdf.util;

import com.example.pdfmaker.service.FileService;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Password checks and changes on PDF files. Decryption and encryption write a new file next to
 * the original and return its path; the caller moves it over the original.
 */
public class PDFEncryptionUtility {

    /**
     * True when the file has any encryption, including one that can't be opened without a
     * password. An unreadable file counts as not encrypted.
     */
    public static boolean isPDFEncrypted(String path) {
        try {
            PdfReader reader = new PdfReader(path);
            boolean encrypted = reader.isEncrypted();
            reader.close();
            return encrypted;
        } catch (IOException e) {
            return e instanceof BadPasswordException;
        }
    }

    public static boolean isPasswordOk(String path, String password) {
        try {
            new PdfReader(path, password.getBytes()).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts the user password of a file this app encrypted with the owner password "PDF Maker"
     * or the owner password of any file, and returns the path of the unencrypted copy.
     */
    public static String clearPdfPassword(String path, String password) throws IOException {
        FileService fileService = new FileService();
        if (fileService.removePasswordUsingDefMasterPassword(path, password)
                || fileService.removePasswordUsingInputMasterPassword(path, password)) {
            return path.substring(0, path.lastIndexOf(".")) + "_unencrypted.pdf";
        }
        throw new IOException("Password does not unlock " + path);
    }

    /**
     * Same protection as CreatePdf gives a new PDF: the user password, which is the owner
     * password too, printing and copying allowed, AES-128.
     */
    public static String doEncryption(String path, String password) throws IOException, DocumentException {
        String newOutFile = path.substring(0, path.lastIndexOf(".")) + "_encrypted.pdf";
        PdfReader reader = new PdfReader(path);
        FileOutputStream out = null;
        boolean done = false;
        try {
            out = new FileOutputStream(newOutFile);
            PdfStamper stamper = new PdfStamper(reader, out);
            stamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
            stamper.close();
            done = true;
        } finally {
            reader.close();
            if (out != null) {
                out.close();
            }
            if (!done) {
                new File(newOutFile).delete();
            }
        }
        return newOutFile;
    }
}
