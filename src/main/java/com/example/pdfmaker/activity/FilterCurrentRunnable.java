/*
 * Runnable that calls filterCurrent on the activity held by its owning ImageDeleteCallback;
 * onDelete posts it with a short delay.
 */
package com.example.pdfmaker.activity;

class FilterCurrentRunnable implements Runnable {
                    final ImageDeleteCallback owner;

                    FilterCurrentRunnable(ImageDeleteCallback owner) {
                        this.owner = owner;
                    }

                    @Override
                    public void run() {
                        owner.activity.filterCurrent();
                    }
                }
