/*
 * Static UI helpers: toasts, an alert dialog with only an OK button, setting a button's label and
 * enabled state together, and formatting a reading.
 */
package com.pelritec.haccpleeti;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.Toast;

class Util {

    static void toast(Context con, String message, int duration) {
        Toast.makeText(con, message, duration).show();
    }

    // 짧게 보내기
    static void toast(Context con, String message) {
        toast(con, message, Toast.LENGTH_SHORT);
    }

    // 확인 버튼이 있는 메시지 대화상자 표시
    static void showDialogMessage(Context con, String message) {
        // The OK button's listener is null, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(con)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    // 버튼 활성 / 비활성 메소드
    static void setButton(final Button button, final String text, final boolean enabled) {
        button.setText(text);
        button.setEnabled(enabled);
    }

    // -9999.0 은 유효하지 않은 측정값
    static String formatReadingValue(float value) {
        if (value == -9999.0F) {
            return "-";
        }

        // Example: 23.46f gives "23.5"; the default locale is used, so some locales print a comma.
        return String.format("%.1f", value);
    }
}
