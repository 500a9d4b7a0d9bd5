package com.lanrara.vsight.fileviewerapp.utils;

import android.content.Intent;

/**
 * The request to pick any file that can be opened.
 */
public class FilePicker {
    public static Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }
}
