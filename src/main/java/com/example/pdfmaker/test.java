/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.pdfmaker;

public class test {
}
