/*
 * Builder collects the share settings, and build hands them to a Share2 whose shareBySystem turns
 * them into one send intent wrapped in a chooser. A list of Uris takes precedence over a single
 * Uri: once setShareFileUris has been called, the single Uri is not attached. Text is added in
 * either case, the MIME type defaults to any type, and the read-permission flag is set on the send
 * intent.
 */
package com.example.pdfmaker.thirdpackage.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares text or content Uris through the system chooser. With a request code the chooser is
 * started for a result, so the activity's onActivityResult sees that code when it closes.
 */
public class Share2 {

    private final Builder mBuilder;

    private Share2(Builder builder) {
        mBuilder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent();
        // A non-null list, even an empty one, selects ACTION_SEND_MULTIPLE.
        if (mBuilder.shareFileUris != null) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mBuilder.shareFileUris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            if (mBuilder.shareFileUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, mBuilder.shareFileUri);
            }
        }
        if (mBuilder.textContent != null) {
            intent.putExtra(Intent.EXTRA_TEXT, mBuilder.textContent);
        }
        intent.setType(mBuilder.contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, mBuilder.title);
        // -1 is the starting value in Builder and means no result is wanted; any other code,
        // including 0, starts the chooser for a result.
        if (mBuilder.requestCode != -1) {
            mBuilder.activity.startActivityForResult(chooser, mBuilder.requestCode);
        } else {
            mBuilder.activity.startActivity(chooser);
        }
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Defaults to any MIME type unless setContentType narrows it, for example to
         * application/pdf.
         */
        private String contentType = "*/*";
        private String title;
        private Uri shareFileUri;
        private ArrayList<Uri> shareFileUris;
        private String textContent;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setShareFileUris(ArrayList<Uri> shareFileUris) {
            this.shareFileUris = shareFileUris;
            return this;
        }

        public Builder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
