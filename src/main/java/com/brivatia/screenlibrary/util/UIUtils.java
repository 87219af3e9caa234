package com.brivatia.screenlibrary.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class UIUtils {

    public static Point getDisplaySize(Context context) {
        Point point = new Point();
        getDefaultDisplay(context).getRealSize(point);
        return point;
    }

    public static int getDisplayRotation(Context context) {
        return getDefaultDisplay(context).getRotation();
    }

    private static Display getDefaultDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
}
