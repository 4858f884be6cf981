package com.example.pdfmaker.vo;

import android.os.Bundle;

/**
 * Navigation history entry: a fragment index and its args.
 */
public class Operation {
    private int code;
    private Bundle bundle;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
