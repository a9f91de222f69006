/*
 * Maps app, user, game, purchase and balance events onto promotion checks. When a check reports a
 * match, it hands the full list of available promotions to a callback, which delivers it on the
 * main thread. Every checkEvent overload funnels into the four-argument form, and an overload
 * without a callback uses the one stored by setPromoCallback. Some events narrow or widen the
 * check using profile data, inventory or currency balance. EventActions keeps a static
 * id-to-constant map so numeric event ids can be turned back into constants.
 */
package renbedor.LiCore.promotion.sessions;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IAP;

import com.renbedor.Promotion.LiPromoManager;
import com.renbedor.Promotion.Promotion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiEventManager extends LiCoreManager {

    /** postHasPromotionToDisplay posts through it, so onHasPromotionToDisplay runs on the UI thread. */
    protected static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Default callback for the overloads that take no callback argument. It stays null until
     * setPromoCallback is called; while it is null, checkEvent still runs the promotion checks but
     * posts nothing.
     */
    private static LiPromotionCallback mPromotionCallback;

    /**
     * Filled by the static block in EventActions with each constant keyed by its numeric id, and
     * read only by EventActions.getEnum.
     */
    private final static Map<Integer, EventActions> eventActionMap = new HashMap<Integer, EventActions>();

    public static void checkEvent(EventActions eventAction) {
        checkEvent(eventAction, mPromotionCallback, null, null);
    }

    public static void checkEvent(EventActions eventAction, IAP.LiCurrency currency) {
        checkEvent(eventAction, mPromotionCallback, currency, null);
    }

    public static void checkEvent(EventActions eventAction, Object buyResult) {
        checkEvent(eventAction, mPromotionCallback, null, buyResult);
    }

    public static void checkEvent(EventActions eventAction, IAP.LiCurrency currency, Object buyResult) {
        checkEvent(eventAction, mPromotionCallback, currency, buyResult);
    }

    /**
     * A null callback falls back to the stored one, so passing null behaves like
     * checkEvent(eventAction).
     */
    public static void checkEvent(EventActions eventAction, LiPromotionCallback promotionCallback) {
        checkEvent(eventAction, (promotionCallback == null) ? mPromotionCallback : promotionCallback, null, null);
    }

    /**
     * The switch only decides whether anything matched; the list handed to the callback comes from
     * Promotion.getAvailablePromotions(), not from the individual checks. Events without a case,
     * such as LEVEL_START or NONE, fall to default and never notify.
     */
    public static void checkEvent(EventActions eventAction, LiPromotionCallback promotionCallback, IAP.LiCurrency currency, Object buyResult) {
        boolean promotionAvailableBoolean = false;

        switch (eventAction) {
            case APP_START:
                // The first-session check runs only when the profile use count equals exactly 1.0.
                // The return-session and app-start checks run on every APP_START.
                if (ProfileData.getInstance().ProfileDataUseCount == 1.0f) {
                    promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.USER_FIRST_SESSION, currency, buyResult);
                }
                promotionAvailableBoolean |= LiPromoManager.checkPromos(EventActions.USER_RETURN_SESSION, currency, buyResult);
                // Stored in a temporary before the OR so the APP_START check is always evaluated;
                // writing it inline after || would skip it whenever an earlier check had already
                // returned true.
                boolean promotionAvailableBooleanTemp = LiPromoManager.checkPromos(EventActions.APP_START, currency, buyResult);
                promotionAvailableBoolean = promotionAvailableBoolean || promotionAvailableBooleanTemp;
                break;
            case APP_STOP:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.APP_STOP, currency, buyResult);
                break;
            case APP_PAUSE:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.APP_PAUSE, currency, buyResult);
                break;
            case APP_RESUME:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.APP_RESUME, currency, buyResult);
                break;
            case USER_LOG_IN:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.USER_LOG_IN, currency, buyResult);
                break;
            case USER_LOG_OUT:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.USER_LOG_OUT, currency, buyResult);
                break;
            case USER_REGISTER:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.USER_REGISTER, currency, buyResult);
                break;
            case GAME_STARTED:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.GAME_STARTED, currency, buyResult);
                break;
            case GAME_WIN:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.GAME_WIN, currency, buyResult);
                break;
            case GAME_LOSE:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.GAME_LOSE, currency, buyResult);
                break;
            case GAME_PAUSE:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.GAME_PAUSE, currency, buyResult);
                break;
            case GAME_RESUME:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.GAME_RESUME, currency, buyResult);
                break;
            case VIRTUAL_CURRENCY_BOUGHT:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_BOUGHT, currency, buyResult);
                if (ProfileData.getInstance().ProfileDataSpendCount == 1.0f) {
                    promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_FIRST_PURCHASE, currency, buyResult);
                }
                break;
            case VIRTUAL_GOOD_BOUGHT:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_BOUGHT, currency, buyResult);
                if (ProfileData.getInstance().ProfileDataVGBuyCounter == 1) {
                    promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_FIRST_PURCHASE, currency, buyResult);
                }
                break;
            case VIRTUAL_GOOD_USED:
                try {
                    // Reads the id of the last used virtual good from the profile JSON. If that
                    // read throws LiJSONException, the exception is swallowed and the result stays
                    // false.
                    String lastUsedVG = ProfileData.getInstance().ProfileDataJson.getString(ProfileDataData.LiFieldProfileData.ProfileDataLastUsedVG);
                    // Checks promotions only once the user's inventory of that good has reached
                    // zero; for example, an inventory of 0 triggers the check and an inventory of
                    // 2 does not.
                    if (IAP.getVirtualGoodById(lastUsedVG).VirtualGoodUserInventory == 0)
                        promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_USED, currency, buyResult);
                } catch (LiJSONException e) {
                }
                break;
            case BALANCE_CHANGED:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED, currency, buyResult);
                break;
            case BALANCE_ZERO:
                // Checks only when the balance for the given currency is exactly 0, and passes
                // null instead of buyResult to the promotion check.
                if (IAP.getUserCurrencyBalance(currency) == 0)
                    promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.BALANCE_ZERO, currency, null);
                break;
            case BALANCE_LOW:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.BALANCE_LOW, currency, buyResult);
                break;
            case BALANCE_CHANGED_BY:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED_BY, currency, buyResult);
                break;
            case CUSTOM:
                promotionAvailableBoolean = LiPromoManager.checkPromos(EventActions.CUSTOM, currency, buyResult);
                break;
            default:
                break;

        }

        // Needs both a match and a non-null callback; the callback then queues delivery on the
        // main thread rather than calling the observer directly.
        if (promotionAvailableBoolean && promotionCallback != null) {
            promotionCallback.postHasPromotionToDisplay(Promotion.getAvailablePromotions());
        }
    }

    public static void setPromoCallback(LiPromotionCallback promotionCallback) {
        mPromotionCallback = promotionCallback;
    }

    /**
     * Unlike checkEvent, this runs no event check and posts whenever the available list is
     * non-empty, but only when the inherited isInitialized flag is set. With
     * checkForAvailablePromotions false, it only stores the callback.
     */
    public static void setPromoCallbackAndCheckForAvailablePromotions(LiPromotionCallback promotionCallback, boolean checkForAvailablePromotions) {
        setPromoCallback(promotionCallback);
        if (checkForAvailablePromotions && isInitialized) {
            List<Promotion> availablePromotions = Promotion.getAvailablePromotions();
            if (availablePromotions.size() > 0 && promotionCallback != null) {
                promotionCallback.postHasPromotionToDisplay(availablePromotions);
            }
        }
    }

    public static enum Actionkind {
        NULL, NOTHING, LINK, STRING, GIVE_VC, GIVE_VG, DEAL_VC, DEAL_VG, CHARTBOOST, TRIAL_PAY, MMEDIA, SPONSORPAY, SUPERSONICADS, APPNEXT, AARKI, OBDEREN
    }

    public enum EventActions {
        NONE(0),
        APP_START(1100), APP_STOP(1101), APP_PAUSE(1102), APP_RESUME(1103),
        USER_FIRST_SESSION(1200), USER_RETURN_SESSION(1201), USER_LOG_IN(1202), USER_LOG_OUT(1203), USER_REGISTER(1204),
        GAME_STARTED(1300), GAME_WIN(1301), GAME_LOSE(1302), GAME_PAUSE(1303), GAME_RESUME(1304),
        VIRTUAL_CURRENCY_BOUGHT(1400), VIRTUAL_CURRENCY_GIVEN(1401), VIRTUAL_CURRENCY_USED(1402), VIRTUAL_CURRENCY_FIRST_PURCHASE(1403),
        VIRTUAL_GOOD_BOUGHT(1500), VIRTUAL_GOOD_GIVEN(1501), VIRTUAL_GOOD_USED(1502), VIRTUAL_GOOD_FIRST_PURCHASE(1503),
        BALANCE_CHANGED(1600), BALANCE_ZERO(1601), BALANCE_LOW(1602), BALANCE_CHANGED_BY(1603),
        INVENTORY_DEPLETED(1700), INVENTORY_ITEM_DEPLETED(1701),
        LEVEL_START(1800), LEVEL_QUIT(1801), LEVEL_RESTART(1802), LEVEL_PAUSE(1803), LEVEL_RESUME(1804), LEVEL_COMPLETE(1805), LEVEL_FAIL(1806), LEVEL_TOO_DIFFICULT(1807), LEVEL_TOO_EASY(1808),
        PLAYER_DIED(1900), PLAYER_DID_ACTION(1901), PLAYER_ACHIEVEMENT(1902),
        PROMO_DISPLAYED(2000), PROMO_ACCEPTED(2001), PROMO_DISMESSED(2002),
        SCORE_HIGH(2100), SCORE_LOW(2101), SCORE_ACHIEVE(2102),
        CHOICE_GOOD(2200), CHOICE_BAD(2201), CHOICE_AGGRESIVE(2202), CHOICE_DEFENSIVE(2203), CHOICE_NEUTRAL(2204), VERSUS_START(2301), VERSUS_END(2302), VERSUS_QUIT(2303), VERSUS_WIN(2304), VERSUS_LOSS(2305), LEVEL_UP_CHARACTER(2401), LEVEL_UP_ITEM(2402),
        UNLOCKABLE_CHARACTER(2500), UNLOCKABLE_ITEM(2501), UNLOCKABLE_LEVEL(2502), UNLOCKABLE_SECRET(2503), CUSTOM(3000);

        private final int event;

        static {
            // Runs once when EventActions is initialized and registers each constant under its id,
            // so 1100 maps to APP_START.
            for (EventActions type : EventActions.values()) {
                eventActionMap.put(type.event, type);
            }
        }

        EventActions(int eventNumber) {
            event = eventNumber;
        }

        public int getId() {
            return event;
        }

        /**
         * Reverse lookup from id to constant; an unregistered id such as 9999 returns NONE instead
         * of null.
         */
        static public EventActions getEnum(int value) {
            EventActions eventType = eventActionMap.get(value);
            if (eventType == null)
                return EventActions.NONE;

            return eventType;
        }
    }
}
