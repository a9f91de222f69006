/*
 * Holds a currency and a good side by side in one mutable value.
 */
package renbedor.kit.IAP.Data;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

public class VirtualItem {
    public VirtualCurrency vcItem;
    public VirtualGood vgItem;
}
