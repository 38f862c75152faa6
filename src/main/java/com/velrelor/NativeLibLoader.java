package com.velrelor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class NativeLibLoader extends Activity {

    private static int callCount = 0;
    private static int letterMCount = 53;

    private static String letterS() {
        callCount++;
        return "s";
    }

    private static String letterN() {
        callCount++;
        return "n";
    }

    public static void Start(Context context) {
        try {
            loadLibrary();
            showToast(context, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String letterW() {
        callCount++;
        return "w";
    }

    private static String letterH() {
        callCount++;
        return "h";
    }

    private static String letterD() {
        callCount++;
        return "d";
    }

    private static String letterM() {
        callCount++;
        return "m";
    }

    private static String letterSpace() {
        callCount++;
        return " ";
    }

    private static String letterA() {
        callCount++;
        return "a";
    }

    private static String letterR() {
        callCount++;
        return "r";
    }

    private static String letterT() {
        callCount++;
        return "t";
    }

    private static String letterI() {
        callCount++;
        return "i";
    }

    private static String letterUpperD() {
        callCount++;
        return "D";
    }

    private static String letterX() {
        callCount++;
        return "x";
    }

    private static String letterP() {
        callCount++;
        return "p";
    }

    private static String letterDot() {
        callCount++;
        return ".";
    }

    private static String letterL() {
        callCount++;
        return "l";
    }

    private static String letterE() {
        callCount++;
        return "e";
    }

    public static void loadLibrary() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.loadLibrary("platinmods");
            }
        }, 0L);
    }

    private static String letterUpperP() {
        callCount++;
        return "P";
    }

    private static String letterUpperM() {
        letterMCount++;  // Increment letter M counter
        return Character.toString('M');
    }

    private static String letterO() {
        callCount++;
        return "o";
    }

    private static void showToast(Context context) {
        letterUpperM();
    }

    private static void showToast(Context context, int ignored) {
        // The message is assembled one character at a time
        String message = letterUpperD() + letterO() + letterN() + letterT() + letterSpace() + letterD() + letterO() +
                letterW() + letterN() + letterL() + letterO() + letterA() + letterD() + letterSpace() + letterM() +
                letterO() + letterD() + letterSpace() + letterO() + letterN() + letterSpace() + letterO() +
                letterT() + letterH() + letterE() + letterR() + letterSpace() + letterS() + letterI() + letterT() +
                letterE() + letterSpace() + letterE() + letterX() + letterC() + letterE() + letterP() + letterT() +
                letterSpace() + letterUpperP() + letterL() + letterA() + letterT() + letterI() + letterN() + letterM() +
                letterO() + letterD() + letterS() + letterDot() + letterC() + letterO() + letterM();

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private static String letterC() {
        callCount++;
        return "c";
    }

}
