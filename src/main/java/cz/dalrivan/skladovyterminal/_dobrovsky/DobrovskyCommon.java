/*
 * Static helpers for this store variant: prefixes of internal position barcodes, a test of whether
 * the user works outside the main store, and a mapping of KARDEX position codes to one of five
 * groups.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import cz.dalrivan.skladovyterminal.base.Globals;

public class DobrovskyCommon {

    //interní čárový kód skladové pozice
    public static final String RecommendedPositionPrefix_Knihkupectvi = "KN";        //pozice knihkupectví
    public static final String RecommendedPositionPrefix_PaletyKnihkupectvi = "PK";  //pozice palet knihkupectví
    public static final String RecommendedPositionPrefix_PaletyHlavniSklad = "HS";  //pozice palet hlavního skladu
    public static final String RecommendedPositionPrefix_KARDEX = "KA";

    /**
     * The number of distinct non-zero values that getKardexGroup can return.
     */
    public static final int KardexGroupCount = 5;

    public static boolean isDobrovskyShop() {
        // True whenever the user's store differs from the main store.
        return !Globals.UserStore_ID.equals(Globals.MainStore_ID);
    }

    public static int getKardexGroup(String code) {
        // Stays 0 when the code lacks the KA prefix or its third character is not a digit.
        int result = 0;
        if (code.startsWith(RecommendedPositionPrefix_KARDEX))  {
            // Takes the third character; a code that is exactly "KA" makes substring throw.
            String groupNr = code.substring(2, 3);
            switch (groupNr) {
                // Digits are paired 0-1, 2-3, 4-5, 6-7 and 8-9 into groups 1 to 5; for example,
                // "KA7" gives 4.
                case "1":
                case "0" : result = 1;
                    break;
                case "3" :
                case "2" : result = 2;
                    break;
                case "5" :
                case "4" : result = 3;
                    break;
                case "7" :
                case "6" : result = 4;
                    break;
                case "9" :
                case "8" : result = 5;
                    break;
            }
        }
        return result;
    }
}
