/*
 * Holds the warehouse terminal's process-wide state and shared helpers: session and connection
 * fields, constant codes for modules, requests, intent keys and preference keys, and small
 * utilities for dates, barcodes, text, images and views. restoreGlobalVariables fills the static
 * session fields from the private preference file only when they are still empty, and
 * saveGlobalVariables writes them back under the same keys. The connection URL and Basic
 * authorization value are built from stored or default credentials through getB64Auth. The other
 * helpers are stateless, except DateUtils, which compares against nullDate.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.dalrivan.skladovyterminal.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Globals {
    public static final String LOG_TAG = "SkladovyTerminal";
    /**
     * Static session state shared by every caller in the process; fields from ConnectionName to
     * DefaultFirmName plus both timeouts are saved and restored through the SHARED_PREFERENCES_
     * keys below, while API_URL, API_Authorization and CurrentModuleCode are not written to the
     * preference file.
     */
    public static String ConnectionName = "";
    public static String LoggedUser_ID = "";
    public static String LoggedUserName = "";
    public static String VisibleModules = "";
    public static String UserStore_ID = "";
    public static String UserStoreCode = "";
    public static String MainStore_ID = "";
    public static String MainStoreCode = "";
    public static String UserDivision_ID = "";
    public static String UserDivisionCode = "";
    public static String DefaultStore_ID = "";
    public static String DefaultStoreCode = "";
    public static String DefaultFirm_ID = "";
    public static String DefaultFirmName = "";
    /**
     * Stays 0 until restoreGlobalVariables runs, which loads 15 and 60 as the fallbacks for the
     * two timeouts when nothing is stored.
     */
    public static int ConnectionTimeout;
    public static int ConnectionTimeoutLong;
    public static String API_URL = "";
    public static String API_Authorization = "";
    public static String CurrentModuleCode = "";

    /**
     * Two-letter prefixes that the getXxxIDFromBarcode helpers compare case-insensitively against
     * the first two characters of a 12-character barcode.
     */
    public static final String cStoreCardBarcodePrefix = "SC";
    public static final String cStorePositionBarcodePrefix = "SP";
    public static final String cStoreBatchBarcodePrefix = "SB";
    public static final String cStoreBarcodePrefix = "ST";

    public static final int cStorePositionType_Pickup = 1;

    public static String RequestedClientVersion = "";
    public static String DeviceID = "";

    /**
     * Request codes, each with a distinct value from 1 to 15, so a returned result can be told
     * apart by its code alone.
     */
    public static final int REQUEST_ITEM = 1;
    public static final int REQUEST_FIRM = 2;
    public static final int REQUEST_STORE_FROM = 3;
    public static final int REQUEST_STORE_TO = 4;
    public static final int REQUEST_STORECARD = 5;
    public static final int REQUEST_STOREPOSITION_FROM = 6;
    public static final int REQUEST_STOREPOSITION_TO = 7;
    public static final int REQUEST_STOREBATCH = 8;
    public static final int REQUEST_POSTPROVIDER = 9;
    public static final int REQUEST_LOCATION = 10;
    public static final int REQUEST_SERNUMS = 11;
    public static final int REQUEST_AUXTEXT = 12;
    public static final int REQUEST_CARTONS = 13;
    public static final int REQUEST_PALLET = 14;
    public static final int REQUEST_EANS = 15;

    public static final String MODULECODE_STD_TransferBetweenPositions = "STD_TransferBetweenPositions";
    public static final String MODULECODE_STD_InventorizationByDIP = "STD_InventorizationByDIP";
    public static final String MODULECODE_STD_InventorizationFree = "STD_InventorizationFree";
    public static final String MODULECODE_STD_PackageShipping = "STD_PackageShipping";
    public static final String MODULECODE_STD_TransferBetweenPositionsFromAux = "STD_TransferBetweenPositionsFromAux";
    public static final String MODULECODE_STD_TransferBetweenPositionsToAux = "STD_TransferBetweenPositionsToAux";
    public static final String MODULECODE_STD_BillOfDeliveryQueue = "STD_BillOfDeliveryQueue";
    public static final String MODULECODE_STD_BillOfDeliveryWithoutDoc = "STD_BillOfDeliveryWithoutDoc";
    public static final String MODULECODE_STD_ReceiptCardQueue = "STD_ReceiptCardQueue";
    public static final String MODULECODE_STD_ReceiptCardWithoutDoc = "STD_ReceiptCardWithoutDoc";
    public static final String MODULECODE_STD_TransferQueue = "STD_TransferQueue";
    public static final String MODULECODE_STD_TransferInQueue = "STD_TransferInQueue";
    public static final String MODULECODE_STD_TransferWithoutDoc = "STD_TransferWithoutDoc";
    public static final String MODULECODE_STD_TransferWholePositionContents = "STD_TransferWholePositionContents";
    public static final String MODULECODE_STD_InfoFromStores = "STD_InfoFromStores";

    public static final String MODULECODE_SWISS_MaterialDistributionQueue = "SWISS_MaterialDistributionQueue";
    public static final String MODULECODE_SWISS_ProductReceptionQueue = "SWISS_ProductReceptionQueue";

    public static final String MODULECODE_ABRA_ReceivedOrderWithoutDoc = "ABRA_ReceivedOrderWithoutDoc";
    public static final String MODULECODE_ABRA_OrdersRequestsWithoutDoc = "ABRA_OrdersRequestsWithoutDoc";
    public static final String MODULECODE_ABRA_RefMaterialDistributionQueue = "ABRA_RefMaterialDistributionQueue";
    public static final String MODULECODE_ABRA_ReceiptCardEANQueue = "ABRA_ReceiptCardEANQueue";

    public static final String MODULECODE_ASP_BillOfDeliveryWithoutDoc = "ASP_BillOfDeliveryWithoutDoc";
    public static final String MODULECODE_ROKA_BillOfDeliveryWithoutDoc = "ROKA_BillOfDeliveryWithoutDoc";

    public static final String MODULECODE_IVAR_ProductIdentification = "IVAR_ProductIdentification";
    public static final String MODULECODE_IVAR_ReceiptCardQueue = "IVAR_ReceiptCardQueue";
    public static final String MODULECODE_IVAR_MacrocardProduction = "IVAR_MacrocardProduction";
    public static final String MODULECODE_IVAR_CartonPalletInfo = "IVAR_CartonPalletInfo";
    public static final String MODULECODE_IVAR_RemovalLists = "IVAR_RemovalLists";
    public static final String MODULECODE_IVAR_Completation = "IVAR_Completation";
    public static final String MODULECODE_IVAR_Packing = "IVAR_Packing";

    public static final String MODULECODE_DOBR_DispatchPickup = "DOBR_DispatchPickup";
    public static final String MODULECODE_DOBR_DispatchPickupEshop = "DOBR_DispatchPickupEshop";
    public static final String MODULECODE_DOBR_DispatchPickupHS8 = "DOBR_DispatchPickupHS8";
    public static final String MODULECODE_DOBR_DispatchPickupIP = "DOBR_DispatchPickupIP";
    public static final String MODULECODE_DOBR_RefundFromStore = "DOBR_RefundFromStore";
    public static final String MODULECODE_DOBR_TransferBetweenLocations = "DOBR_TransferBetweenLocations";
    public static final String MODULECODE_DOBR_TransferBetweenPositions = "DOBR_TransferBetweenPositions";
    public static final String MODULECODE_DOBR_PackingShop = "DOBR_PackingShop";
    public static final String MODULECODE_DOBR_PositionInventory = "DOBR_PositionInventory";
    public static final String MODULECODE_DOBR_StoreCardInfo = "DOBR_StoreCardInfo";
    public static final String MODULECODE_DOBR_InputWithoutDoc = "DOBR_InputWithoutDoc";
    public static final String MODULECODE_DOBR_InputQueue = "DOBR_InputQueue";

    public static final String nullOID = "0000000000";
    /**
     * Lower bound for real dates: formatShortDate prints nothing for earlier dates, and
     * getDateFromJson returns this value when parsing fails.
     */
    public static final Date nullDate = DateUtils.date(1900, 1, 1);

    /**
     * Each key below is written by saveGlobalVariables or read by restoreGlobalVariables; renaming
     * a key leaves values already stored under the old name unread.
     */
    public static final String SHARED_PREFERENCES_NAME = "MY_PREFS";
    public static final String SHARED_PREFERENCES_LOGGEDUSER_ID = "LOGGEDUSER_ID";
    public static final String SHARED_PREFERENCES_LOGGEDUSERNAME = "LOGGEDUSERNAME";
    public static final String SHARED_PREFERENCES_VISIBLEMODULES = "VISIBLEMODULES";
    public static final String SHARED_PREFERENCES_USERSTORE_ID = "USERSTORE_ID";
    public static final String SHARED_PREFERENCES_USERSTORECODE = "USERSTORECODE";
    public static final String SHARED_PREFERENCES_MAINSTORE_ID = "MAINSTORE_ID";
    public static final String SHARED_PREFERENCES_MAINSTORECODE = "MAINSTORECODE";
    public static final String SHARED_PREFERENCES_USERDIVISION_ID = "USERDIVISION_ID";
    public static final String SHARED_PREFERENCES_USERDIVISIONCODE = "USERDIVISIONCODE";
    public static final String SHARED_PREFERENCES_CONNECTIONNAME = "CONNECTIONNAME";
    public static final String SHARED_PREFERENCES_DEFAULTSTORE_ID = "DEFAULTSTORE_ID";
    public static final String SHARED_PREFERENCES_DEFAULTSTORECODE = "DEFAULTSTORECODE";
    public static final String SHARED_PREFERENCES_DEFAULTFIRM_ID = "DEFAULTFIRM_ID";
    public static final String SHARED_PREFERENCES_DEFAULTFIRMNAME = "DEFAULTFIRMNAME";
    public static final String SHARED_PREFERENCES_CONNECTIONTIMEOUT = "CONNECTIONTIMEOUT";
    public static final String SHARED_PREFERENCES_CONNECTIONTIMEOUTLONG = "CONNECTIONTIMEOUTLONG";
    public static final String SHARED_PREFERENCES_API_URL = "API_URL";
    public static final String SHARED_PREFERENCES_API_USERNAME = "API_USERNAME";
    public static final String SHARED_PREFERENCES_API_PASSWORD = "API_PASSWORD";

    /**
     * Fallbacks that restoreGlobalVariables uses only when the matching preference key is absent.
     */
    public static final String DEFAULT_API_URL = "https://ws.warehouse.example:8443/SKLAD/SkladTerm/";
    public static final String DEFAULT_API_USERNAME = "<API_USERNAME>";
    public static final String DEFAULT_API_PASSWORD = "<API_PASSWORD>";

    /**
     * A package name is appended to this prefix to form a store page address.
     */
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
    public static final String PACKAGE_NAME_TEAMVIEWER = "com.teamviewer.quicksupport.market";

    public static final String SAVEINSTANCE_PARAM_LAST_KARDEX_ID = "LAST_KARDEX_ID";
    public static final String SAVEINSTANCE_PARAM_KARDEX_GROUP_CALLED = "KARDEX_GROUP_CALLED";

    /**
     * Intent extra keys are case-sensitive, so INTENT_PARAMS_KEY_HEADER and INTENT_PARAM_HEADER
     * name different extras, while the DOC_ID and STORECARD_ID constants in both groups share one
     * string and can be used interchangeably.
     */
    public static final String INTENT_PARAMS_KEY_HEADER = "header";
    public static final String INTENT_PARAMS_KEY_STORECARD_ID = "STORECARD_ID";
    public static final String INTENT_PARAMS_KEY_FROM_ROW = "FROM_ROW";
    public static final String INTENT_PARAMS_KEY_STOREPOSITION_ID = "STOREPOSITION_ID";
    public static final String INTENT_PARAMS_KEY_DOC_ID = "DOC_ID";
    public static final String INTENT_PARAMS_KEY_STOREBATCH_ID = "STOREBATCH_ID";
    public static final String INTENT_PARAMS_KEY_STOREBATCH_NAME = "STOREBATCH_NAME";
    public static final String INTENT_PARAMS_KEY_STOREBATCH_INFO_HEADER = "STOREBATCH_INFO_HEADER";
    public static final String INTENT_PARAMS_KEY_ITEMS = "ITEMS";
    public static final String INTENT_PARAMS_KEY_INVENTORIZATION = "INVENTORIZATION";
    public static final String INTENT_PARAMS_KEY_SEARCHTEXT = "SEARCHTEXT";
    public static final String INTENT_PARAMS_KEY_UNIT = "UNIT";
    public static final String INTENT_PARAMS_KEY_IS_PALLET = "IS_PALLET";
    public static final String INTENT_PARAMS_KEY_MODULE_CODE = "MODULE_CODE";
    public static final String INTENT_PARAMS_KEY_TEXT = "TEXT";
    public static final String INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE = "ROLLSELECTIONRESPONSE";
    public static final String INTENT_PARAMS_KEY_CARTONPALLET = "CARTONPALLET";
    public static final String INTENT_PARAMS_KEY_STORE_ID = "STORE_ID";
    public static final String INTENT_PARAMS_KEY_DOCUMENTTYPE = "DOCUMENTTYPE";
    public static final String INTENT_PARAMS_KEY_PALLET = "PALLET";
    public static final String INTENT_PARAMS_KEY_OPENEDFROM = "OPENEDFROM";

    public static final String INTENT_PARAM_DOC_ID = "DOC_ID";
    public static final String INTENT_PARAM_ROW = "ROW";
    public static final String INTENT_PARAM_TEMPDATATYPE = "TEMPDATATYPE";
    public static final String INTENT_PARAM_REQUEST_ID = "REQUEST_ID";
    public static final String INTENT_PARAM_HEADER = "HEADER";
    public static final String INTENT_PARAM_STORECARD_ID = "STORECARD_ID";
    public static final String INTENT_PARAM_ACTIVITY_TITLE = "ACTIVITY_TITLE";

    /**
     * Process-wide map for passing objects that cannot easily go into an intent; entries persist
     * until a caller removes them, and HashMap gives no synchronization.
     */
    public static final Map<String, Object> IntentParams = new HashMap<String, Object>();

    /**
     * Category values with distinct numbers from 0 to 4.
     */
    public static final int cStoreCardCategory_SinglStoreCard = 0;
    public static final int cStoreCardCategory_WithSerialNumbers = 1;
    public static final int cStoreCardCategory_WithStoreBatches = 2;
    public static final int cStoreCardCategory_MacroCard = 3;
    public static final int cStoreCardCategory_Container = 4;

    //Typy dokladů na skladě
    public static final String cStoreDocumentType_OutgoingTransfer = "22";

    /**
     * Each document type maps to a movement direction through getMovementType and to a string code
     * through getValue; the two switches are independent, so adding a constant means updating
     * both.
     */
    public enum DocumentType {
        dtUndefined, dtBillOfDelivery, dtReceivedOrder, dtTransfer, dtTransferIn, dtReceiptCard
        , dtMaterialDistribution, dtProductReception, dtRefMaterialDistribution
        , dtInventorizationByDIP, dtInventorizationFree, dtJobOrder, dtRemovalList, dtShippingList;

        /**
         * Only the listed constants get 0 or 1. Every other constant, including
         * dtMaterialDistribution, dtReceivedOrder and dtUndefined, falls to the default and
         * returns 2.
         */
        public int getMovementType() {
            switch (this) {
                case dtBillOfDelivery:
                case dtTransfer:
                    return 1; //výdej
                case dtTransferIn:
                case dtReceiptCard:
                case dtInventorizationByDIP:
                case dtInventorizationFree:
                case dtProductReception:
                case dtRefMaterialDistribution:
                    return 0; //Příjem
                default:
                    return 2; //jen seznam dokladů
            }
        }

        /**
         * Most types map to a numeric code string, and dtTransfer's "22" equals
         * cStoreDocumentType_OutgoingTransfer. The two inventorization types return their own
         * constant names, the last four return two-letter codes, and dtUndefined returns an empty
         * string.
         */
        public String getValue() {
            switch (this) {
                case dtBillOfDelivery:
                    return "21";
                case dtTransfer:
                    return "22";
                case dtTransferIn:
                    return "24";
                case dtReceiptCard:
                    return "20";
                case dtMaterialDistribution:
                    return "27";
                case dtProductReception:
                    return "28";
                case dtRefMaterialDistribution:
                    return "29";
                case dtInventorizationByDIP:
                    return "dtInventorizationByDIP";
                case dtInventorizationFree:
                    return "dtInventorizationFree";
                case dtJobOrder:
                    return "JP";
                case dtRemovalList:
                    return "RL";
                case dtShippingList:
                    return "EL";
                case dtReceivedOrder:
                    return "RO";
                default:
                    return "";
            }
        }
    }

    // Možné druhy zdroje požadovaných údajů při vkládání položek
    public static final int cKardex_CommitType_KardexID = 1;
    /**
     * Distinct from cKardex_CommitType_KardexID, so the two sources can be told apart by value.
     */
    public static final int cKardex_CommitType_LSDRowID = 2;

    public static class DateUtils {

        /**
         * Calendar months count from zero and the month argument is passed through unchanged, so
         * date(1900, 1, 1) gives 1 February 1900 at 00:00:00 in the default time zone.
         */
        public static Date date(int year, int month, int day) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            return calendar.getTime();
        }

        /**
         * Uses the locale's short date pattern, then widens any run of 'y' to "yyyy" so the year
         * always prints with four digits, e.g. "d.M.yy" becomes "d.M.yyyy". Dates before nullDate
         * produce an empty string.
         */
        public static String formatShortDate(Date date) {
            if (date.compareTo(nullDate) >= 0) {
                SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                df.applyPattern(df.toPattern().replaceAll("y+", "yyyy"));
                return df.format(date);
            } else return "";
        }

        /**
         * Expects a JSON object whose "date" member is a string in SQL form with fractional
         * seconds. SimpleDateFormat keeps only milliseconds, so the regex trims any digits after
         * the first three at the end, e.g. "...:05.123456" becomes "...:05.123". Any parse failure
         * is printed and nullDate is returned instead of throwing.
         */
        public static Date getDateFromJson(JsonElement jsonTree) {
            String dateStr = ((JsonObject) jsonTree).get("date").getAsString();

            // prevod z formátu pro SQL do Date; z mikrosekund se berou jen milisekundy
            SimpleDateFormat sdfToDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date resultDate = nullDate;
            try {
                resultDate = sdfToDateFmt.parse(dateStr.replaceFirst("(\\.\\d{3})\\d+$", "$1"));
            } catch (ParseException parseEx) {
                parseEx.printStackTrace();
            }
            return resultDate;
        }

        /**
         * Uses the same pattern that getDateFromJson parses, so a value formatted here can be read
         * back by that method's parser with millisecond precision.
         */
        public static String getSQLDateTimeStr(Date inDate) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdfDate.format(inDate);
        }
    }

    public static class BoolUtils {
        /**
         * Returns a string resource id, not text, so the caller resolves it with getString.
         */
        public static int getTextResourceForBool(boolean boolValue) {
            if (boolValue) return R.string.yes;
            else return R.string.no;
        }
    }

    /**
     * Records whether an editor action counts as confirming the input and, if so, captures the
     * field text in text and sets isEnter. Both fields are reset at the start of every call, so
     * they reflect only the latest event.
     */
    public static class TextViewOnEditorActionListenerDoOnEnter implements TextView.OnEditorActionListener {
        protected boolean isEnter;
        protected String text;

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            isEnter = false;
            text = "";
            // A null event means the action came from the soft keyboard; only Done and Next are
            // accepted, and any other soft action returns false so the default handling runs.
            if (event == null) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) { }
                //Potvrzeno pomocí softovgé klávesy.
                else return false;
            } else if (actionId == EditorInfo.IME_NULL) { // Potvrzeno stiskem klávesy enter.
                // A hardware Enter produces both a down and an up event. Only the down event
                // confirms the input; the up event returns true so it is consumed and does not
                // trigger a second confirmation.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { }
                // Uvolnění klávesy se jen spotřebuje
                else return true;
            } else {
                // A non-null event with any action id other than IME_NULL is left to default
                // handling.
                return false;
            }
            text = textView.getText().toString();
            isEnter = true;
            return true;
        }
    }

    /**
     * Empty TextWatcher so a subclass can override only the callback it needs.
     */
    public static class MyTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {}
    }

    /**
     * Returns the package's enabled flag, so a package that is installed but disabled also gives
     * false. A package that is not installed throws NameNotFoundException, which is mapped to
     * false.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Decodes the stream as UTF-8 and appends the system line separator after every line,
     * including the last. Line endings are normalized, e.g. "a\r\nb" becomes "a\nb\n" where the
     * separator is "\n". The reader is not closed here.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }

    /**
     * Fills DeviceID once per process from the secure ANDROID_ID setting; later calls leave an
     * already set value unchanged.
     */
    public static void initAndroidID(Context context) {
        if (DeviceID.isEmpty())
            DeviceID += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Writes only the user/session fields, under the same preference file that
     * restoreGlobalVariables reads. commit() writes synchronously, and its boolean result is
     * ignored.
     */
    public static void saveGlobalVariables(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = settings.edit();

        prefsEdit.putString(SHARED_PREFERENCES_LOGGEDUSER_ID, LoggedUser_ID);
        prefsEdit.putString(SHARED_PREFERENCES_LOGGEDUSERNAME, LoggedUserName);
        prefsEdit.putString(SHARED_PREFERENCES_VISIBLEMODULES, VisibleModules);
        prefsEdit.putString(SHARED_PREFERENCES_USERSTORE_ID, UserStore_ID);
        prefsEdit.putString(SHARED_PREFERENCES_USERSTORECODE, UserStoreCode);
        prefsEdit.putString(SHARED_PREFERENCES_MAINSTORE_ID, MainStore_ID);
        prefsEdit.putString(SHARED_PREFERENCES_MAINSTORECODE, MainStoreCode);
        prefsEdit.putString(SHARED_PREFERENCES_USERDIVISION_ID, UserDivision_ID);
        prefsEdit.putString(SHARED_PREFERENCES_USERDIVISIONCODE, UserDivisionCode);
        prefsEdit.putString(SHARED_PREFERENCES_CONNECTIONNAME, ConnectionName);
        prefsEdit.putString(SHARED_PREFERENCES_DEFAULTSTORE_ID, DefaultStore_ID);
        prefsEdit.putString(SHARED_PREFERENCES_DEFAULTSTORECODE, DefaultStoreCode);
        prefsEdit.putString(SHARED_PREFERENCES_DEFAULTFIRM_ID, DefaultFirm_ID);
        prefsEdit.putString(SHARED_PREFERENCES_DEFAULTFIRMNAME, DefaultFirmName);
        // Timeouts are stored with putInt, which matches the getInt calls in
        // restoreGlobalVariables; reading them with getString would throw ClassCastException.
        prefsEdit.putInt(SHARED_PREFERENCES_CONNECTIONTIMEOUT, ConnectionTimeout);
        prefsEdit.putInt(SHARED_PREFERENCES_CONNECTIONTIMEOUTLONG, ConnectionTimeoutLong);

        prefsEdit.commit();
    }

    /**
     * Each group is loaded only while its in-memory value is empty, so values already set in this
     * process always win over stored ones.
     */
    public static void restoreGlobalVariables(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (API_URL.isEmpty())
            API_URL = settings.getString(SHARED_PREFERENCES_API_URL, DEFAULT_API_URL);
        // saveGlobalVariables writes none of the API URL, username or password keys, so these
        // defaults apply unless the preference file already holds those keys.
        if (API_Authorization.isEmpty())
            API_Authorization = getB64Auth(settings.getString(SHARED_PREFERENCES_API_USERNAME, DEFAULT_API_USERNAME)
                    , settings.getString(SHARED_PREFERENCES_API_PASSWORD, DEFAULT_API_PASSWORD));

        // LoggedUser_ID alone decides whether the whole session block reloads, so the other
        // session fields are not refreshed one by one when only some of them are empty.
        if (LoggedUser_ID.isEmpty()) {
            LoggedUser_ID = settings.getString(SHARED_PREFERENCES_LOGGEDUSER_ID, "");
            LoggedUserName = settings.getString(SHARED_PREFERENCES_LOGGEDUSERNAME, "");
            VisibleModules = settings.getString(SHARED_PREFERENCES_VISIBLEMODULES, "");
            UserStore_ID = settings.getString(SHARED_PREFERENCES_USERSTORE_ID, "");
            UserStoreCode = settings.getString(SHARED_PREFERENCES_USERSTORECODE, "");
            MainStore_ID = settings.getString(SHARED_PREFERENCES_MAINSTORE_ID, "");
            MainStoreCode = settings.getString(SHARED_PREFERENCES_MAINSTORECODE, "");
            UserDivision_ID = settings.getString(SHARED_PREFERENCES_USERDIVISION_ID, "");
            UserDivisionCode = settings.getString(SHARED_PREFERENCES_USERDIVISIONCODE, "");
            ConnectionName = settings.getString(SHARED_PREFERENCES_CONNECTIONNAME, "");
            DefaultStore_ID = settings.getString(SHARED_PREFERENCES_DEFAULTSTORE_ID, "");
            DefaultStoreCode = settings.getString(SHARED_PREFERENCES_DEFAULTSTORECODE, "");
            DefaultFirm_ID = settings.getString(SHARED_PREFERENCES_DEFAULTFIRM_ID, "");
            DefaultFirmName = settings.getString(SHARED_PREFERENCES_DEFAULTFIRMNAME, "");
            ConnectionTimeout = settings.getInt(SHARED_PREFERENCES_CONNECTIONTIMEOUT, 15);
            ConnectionTimeoutLong = settings.getInt(SHARED_PREFERENCES_CONNECTIONTIMEOUTLONG, 60);
        }
        // Runs on every call, after the fields are restored, so DeviceID is available even when
        // nothing was stored.
        initAndroidID(context);
    }

    /**
     * Builds an HTTP Basic Authorization header value. For example, login "a" and pass "b" encode
     * "a:b" and give "Basic YTpi". NO_WRAP keeps the header on one line, in the standard Base64
     * alphabet that Basic authentication takes.
     */
    public static String getB64Auth(String login, String pass) {
        // getBytes() uses the platform default charset, so characters outside ASCII in the login
        // or password are encoded in that charset before Base64.
        String source = login + ":" + pass;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The UUID's 36-character text becomes 36 bytes, which Base64 turns into exactly 48 characters
     * without padding. URL_SAFE swaps '+' and '/' for '-' and '_', so the ID can be placed in a
     * URL, and NO_WRAP keeps it on one line.
     */
    public static String getRandomUniqueID() {
        return Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions, and the second decodes
     * pixels with a power-of-two sample size chosen so neither side drops below about 800 pixels.
     */
    public static Bitmap decodeBytesToBitmap(byte[] imageData) {
        int scale = 1;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);

        int imageHeight = o.outHeight;
        int imageWidth = o.outWidth;
        int targetSize = 800;

        // Doubles scale while halving both sides would still leave them at 800 or more. For
        // 4000x3000, scale 1 gives 2000 and 1500, so scale becomes 2; at scale 2 the height gives
        // 750, so the loop stops and the image decodes at about 2000x1500. For 1000x1000 the scale
        // stays 1. If the bounds pass fails, the sizes are -1, so the loop ends at once with scale
        // 1.
        while (true) {
            if ((imageWidth / scale) / 2 < targetSize || (imageHeight / scale) / 2 < targetSize) {
                break;
            }
            scale *= 2;
        }

        // Decodujeme podle nastavení scale
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o2);
    }

    public static BigDecimal getBigDecimalFromString(String pExpression) throws ParseException  {
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        char decimalSeparator = dfs.getDecimalSeparator();

        // Swaps '.' for the locale's decimal separator so a dot-decimal value parses in a comma
        // locale; in a Czech locale "2.75" becomes "2,75" and parses to 2.75.
        String expression = pExpression.replace('.', decimalSeparator);
        // NumberFormat.parse reads the longest numeric prefix and ignores the rest, e.g. "3abc"
        // gives 3. It throws ParseException only when no number starts the text. The value passes
        // through a double before BigDecimal.valueOf.
        Double number = DecimalFormat.getNumberInstance().parse(expression).doubleValue();
        return BigDecimal.valueOf(number);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds dp times the screen density, e.g. 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * With pBackground set, pColor is a color resource, and pDefault is a raw color int used when
     * pNew is false. Without it, pColor is a drawable resource, pDefault is ignored, and a false
     * pNew clears the background to null.
     */
    public static void colorView(Context context, View pView, boolean pNew, int pColor, int pDefault, boolean pBackground) {
        if (pBackground) pView.setBackgroundColor(pNew ? ContextCompat.getColor(context, pColor) : pDefault);
        else ViewCompat.setBackground(pView, pNew ? ContextCompat.getDrawable(context, pColor) : null);
    }
    /**
     * Shorthand for the color-resource mode.
     */
    public static void colorView(Context context, View pView, boolean pNew, int pColor, int pDefault) {
        colorView(context, pView, pNew, pColor, pDefault, true);
    }

    /**
     * Turns a '#'-separated address into comma-separated text, dropping empty fields and leading
     * or trailing separators. A null address gives an empty string.
     */
    public static String DecodeDeliveryAddress(String pDeliveryAddress) {
        if (pDeliveryAddress == null) return "";
        pDeliveryAddress = pDeliveryAddress.replace("# #", "#");
        // A single replace is not enough, because "# # #" becomes "# #" after one pass; the loop
        // repeats until no "# #" is left.
        while (pDeliveryAddress.contains("# #"))
            pDeliveryAddress = pDeliveryAddress.replace("# #", "#");
        pDeliveryAddress = pDeliveryAddress.replace("#", ", ");
        // Covers an address whose first field was blank: " #Street#City" becomes " , Street, City"
        // and then "Street, City".
        if (pDeliveryAddress.startsWith(" , ")) pDeliveryAddress = pDeliveryAddress.substring(3);
        pDeliveryAddress = pDeliveryAddress.trim();
        // Trim runs first so a trailing blank field is removed: "Street#City# " becomes "Street,
        // City,  ", then "Street, City," and finally "Street, City".
        if (pDeliveryAddress.endsWith(",")) pDeliveryAddress = pDeliveryAddress.substring(0, pDeliveryAddress.length() - 1);
        return pDeliveryAddress;
    }

    /**
     * Accepts only exactly 12 characters with the matching prefix in any letter case, and returns
     * the remaining 10 characters in upper case, e.g. "stabc1234567" gives "ABC1234567". Anything
     * else, including null, gives an empty string.
     */
    public static String getStoreIDFromBarcode(String pBarcode) {
        if (pBarcode != null && pBarcode.length() == 12 && pBarcode.substring(0, 2).toUpperCase().equals(cStoreBarcodePrefix))
            return pBarcode.substring(2).toUpperCase();
        return "";
    }
    /**
     * Uses the same rule as getStoreIDFromBarcode with the position prefix.
     */
    public static String getStorePositionIDFromBarcode(String pBarcode) {
        if (pBarcode != null && pBarcode.length() == 12 && pBarcode.substring(0, 2).toUpperCase().equals(cStorePositionBarcodePrefix))
            return pBarcode.substring(2).toUpperCase();
        return "";
    }
    /**
     * Uses the same rule with the card prefix.
     */
    public static String getStoreCardIDFromBarcode(String pBarcode) {
        if (pBarcode != null && pBarcode.length() == 12 && pBarcode.substring(0, 2).toUpperCase().equals(cStoreCardBarcodePrefix))
            return pBarcode.substring(2).toUpperCase();
        return "";
    }
    /**
     * Uses the same rule with the batch prefix.
     */
    public static String getStoreBatchIDFromBarcode(String pBarcode) {
        if (pBarcode != null && pBarcode.length() == 12 && pBarcode.substring(0, 2).toUpperCase().equals(cStoreBatchBarcodePrefix))
            return pBarcode.substring(2).toUpperCase();
        return "";
    }
}
