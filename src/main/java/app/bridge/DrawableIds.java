/*
 * Holds seventeen int values in public static fields that are not final, so any code can reassign
 * them while the app runs and readers always see the current value.
 */
package app.bridge;

/**
 * Being abstract, it cannot be instantiated directly; only its static fields are read.
 */
public abstract class DrawableIds {
    public static int iconRes01 = 2130837504;
    public static int iconRes02 = 2130837505;
    public static int iconRes03 = 2130837506;
    public static int iconRes04 = 2130837507;
    public static int iconRes05 = 2130837522;
    public static int iconRes06 = 2130837523;
    public static int iconRes07 = 2130837525;
    public static int iconRes08 = 2130837528;
    public static int iconRes09 = 2130837529;
    public static int iconRes10 = 2130837530;
    public static int iconRes11 = 2130837531;
    public static int iconRes12 = 2130837532;
    public static int iconRes13 = 2130837533;
    public static int iconRes14 = 2130837534;
    public static int iconRes15 = 2130837535;
    public static int iconRes16 = 2130837536;
    public static int iconRes17 = 2130837537;
}
