/*
 * Adds nothing; a separately named class with all of PageListActivity's behaviour.
 */
package com.example.pdfmaker.activity;

public class PageListActivity1 extends PageListActivity {
}
