/*
 * Keeps the current user's main and secondary currency balances in step across the in-memory User,
 * shared preferences and the stored User row, and raises balance events as they change. A lazily
 * created single instance holds the optional balance-changed callback. The delta-based
 * updateUserBalance reads the old balance, adds the delta and hands off to the four-argument
 * version. That version checks the promotion events, stores the new balance and then notifies the
 * callback. The two-argument version writes both balances at once, on the calling thread, with no
 * events or callback.
 */
package renbedor.kit.IAP.managers;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.IAP;

import com.renbedor.User.User;
import com.renbedor.User.UserData;

/**
 * Handle all aspects of balances
 */
public class LiBalanceManager {

    /**
     * Created on the first getInstance call; the four-argument updateUserBalance reads the
     * callback through this field, so getInstance must have run before it.
     */
    private static LiBalanceManager instance;
    private final static String TAG = "LiBalanceManager";
    /**
     * Optional listener told after each change made through the four-argument updateUserBalance;
     * null means nobody is notified.
     */
    public LiCallbackIAPBalanceChanged mLiCallbackIAPBalanceChanged;

    private LiBalanceManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static LiBalanceManager getInstance() {
        if (instance == null)
            instance = new LiBalanceManager();
        return instance;
    }

    // / <summary>
    // / returns the current user's balance of the given currency
    // / </summary>
    // / <param name="userCurrency"></param>
    // / <returns></returns>
    protected int getUserCurrencyBalance(IAP.LiCurrency userCurrency) {

        int currencyBalanceAmount;

        // compareTo returns 0 only for MainCurrency itself; every other value, None included,
        // yields the secondary balance.
        if (userCurrency.compareTo(IAP.LiCurrency.MainCurrency) == 0)
            currencyBalanceAmount = LiCoreManager.getCurrentUser().UserMainCurrencyBalance;
        else
            currencyBalanceAmount = LiCoreManager.getCurrentUser().UserSecondaryCurrencyBalance;
        return currencyBalanceAmount;
    }

    /**
     * Writes both balances to the User and shared preferences, then to the stored User row keyed
     * by UserID, all on the calling thread. A JSON error while building the row is caught with no
     * log, and the memory and preference values stay set.
     */
    protected void updateUserBalance(int mainBalance, int secondaryBalance) {
        LiCoreManager.getCurrentUser().UserMainCurrencyBalance = mainBalance;
        LiCoreManager.getCurrentUser().UserSecondaryCurrencyBalance = secondaryBalance;
        LiCoreManager.getSharedPrefrences().putIntValueToSharedPref(
                LiRequestConst.getSpUserMainCurrency(), mainBalance);
        LiCoreManager.getSharedPrefrences().putIntValueToSharedPref(
                LiRequestConst.getSpUserSecondryCurrency(), secondaryBalance);
        // updating stored user data
        LiJSONObject jObj = new LiJSONObject();
        try {
            jObj.put(LiCoreDBBuilder.COL_ID, LiCoreManager.getCurrentUser().UserID);
            jObj.put(UserData.LiFieldUser.UserMainCurrencyBalance, mainBalance);
            jObj.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, secondaryBalance);
            LiCoreManager.getDatasourceWriter().updateIfExist("User",
                    LiCoreManager.getCurrentUser().UserID, jObj, null);
        } catch (LiJSONException e) {

        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }

    }


    /**
     * Passes the delta as the amount and marks it an increase even when it is negative: with a
     * main balance of 100 and a delta of -30, the new balance is 70, the amount -30 and isIncrease
     * true.
     */
    public void updateUserBalance(IAP.LiCurrency currency, int delta) {
        User user = LiCoreManager.getCurrentUser();
        int oldBalance = (currency == IAP.LiCurrency.MainCurrency) ? user.UserMainCurrencyBalance
                : user.UserSecondaryCurrencyBalance;

        updateUserBalance(oldBalance + delta, currency, delta, true);
    }

    // / <summary>
    // / updated balances by currency type (one function for all currencies)
    // / </summary>
    // / <param name="balance"></param>
    // / <param name="userCurrency"></param>
    protected void updateUserBalance(int balance, IAP.LiCurrency userCurrency, int amount, boolean isIncrease) {

        // The filter carries the change amount, the currency's ordinal and the direction flag for
        // the two change checks; if building it fails, the error is logged and the checks get
        // whatever was added.
        LiJSONObject promotionFilter = new LiJSONObject();
        try {
            promotionFilter.put(IAP.kBALANCE_DELTA, amount);
            promotionFilter.put(IAP.kCURRENCY_TYPE, userCurrency.ordinal());
            promotionFilter.put(IAP.kBALANCE_INCREASE, isIncrease);
        } catch (LiJSONException e1) {
            LiLogger.logError(TAG, "Failed Building promotion filter array");
        }
        // Checked against the new balance before it is stored: going from 30 to 0 fires
        // BALANCE_ZERO, and both change events fire on every call.
        if (balance == 0) {
            //balance zero promtion
            LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_ZERO, userCurrency);
        }
        // balance changed and balance changed by promtion
        LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED, userCurrency,
                promotionFilter);
        LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED_BY, userCurrency,
                promotionFilter);
        final User currentUser = LiCoreManager.getCurrentUser();


        switch (userCurrency) {
            case MainCurrency:
                // The in-memory balance and shared prefs (which the buy and use checks read) are
                // set right away. The stored User row is written on a new thread.
                currentUser.UserMainCurrencyBalance = balance;
                LiCoreManager.getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserMainCurrency(), balance);
                // The runnable captures this balance and the User reference taken above, so it
                // writes that user's row even if the current user changes before the thread runs.
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        LiJSONObject jObj = new LiJSONObject();
                        try {
                            jObj.put(UserData.LiFieldUser.UserMainCurrencyBalance, balance);
                            jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
                            LiCoreManager.getDatasourceWriter().updateIfExist("User",
                                    currentUser.UserID, jObj, null);
                        } catch (LiJSONException e) {
                            e.printStackTrace();
                        } catch (LiErrorHandler e) {
                            e.printStackTrace();
                        }

                    }
                };
                // Started without waiting, so the method returns before the row is written; a
                // failure there is only printed.
                new Thread(runnable).start();


                break;
            // Same steps as the main branch, using the secondary balance field and preference key.
            case SencondaryCurrency:
                currentUser.UserSecondaryCurrencyBalance = balance;
                LiCoreManager.getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserSecondryCurrency(), balance);

                Runnable secondry = new Runnable() {

                    @Override
                    public void run() {

                        LiJSONObject jObj = new LiJSONObject();
                        try {
                            jObj.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, balance);
                            jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
                            LiCoreManager.getDatasourceWriter().updateIfExist("User",
                                    currentUser.UserID, jObj, null);
                        } catch (LiJSONException e) {
                            e.printStackTrace();
                        } catch (LiErrorHandler e) {
                            e.printStackTrace();
                        }

                    }
                };
                new Thread(secondry).start();

                break;
            // Any other currency, such as None, stores nothing here, yet the events above have
            // already fired and the callback below still runs.
            default:
                break;
        }

        // Runs last, after the memory and preference values are set, and passes the balance
        // reported by IAP.getUserCurrencyBalance rather than the value given to this method.
        if (instance.mLiCallbackIAPBalanceChanged != null)
            instance.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(userCurrency, IAP.getUserCurrencyBalance(userCurrency));
    }

}
