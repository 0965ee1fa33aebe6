/*
 * Concrete DFU service for the left shoe; its only change to DfuBaseService is that tapping the
 * progress notification opens DfuActivity.
 */
package com.daltalin.swipe.service;

import android.app.Activity;

import com.daltalin.swipe.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service for the left shoe's update.
 */
public class DfuLeftService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
