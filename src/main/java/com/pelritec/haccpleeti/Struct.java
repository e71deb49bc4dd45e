/*
 * Holds process-wide mutable state in static fields: a last-pressed string, a current-device
 * string and three integer indexes, each read and written through static getters and setters with
 * no synchronization.
 */
package com.pelritec.haccpleeti;

public class Struct {

    static String lastPress ="";
    static String currentDevice ="-";
    /**
     * -1 lies below any zero-based index, so it can mark that no selection has been made until the
     * matching setter runs.
     */
    static int userInt=-1;
    static int cListInt=-1;
    static int itemInt=-1;

    public static String getLastPress() {
        return lastPress;
    }

    public static void setLastPress(String lastPress) {
        Struct.lastPress = lastPress;
    }


    public static String getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(String currentDevice) {
        Struct.currentDevice = currentDevice;
    }

    public static int getUserInt(){
        return Struct.userInt;
    }

    public static void setUserInt(int num){
        Struct.userInt = num;
    }

    public static int getcListInt() {
        return Struct.cListInt;
    }

    public static void setcListInt(int cListInt) {
        Struct.cListInt = cListInt;
    }

    public static int getItemInt() {
        return Struct.itemInt;
    }

    public static void setItemInt(int itemInt) {
        Struct.itemInt = itemInt;
    }
}
