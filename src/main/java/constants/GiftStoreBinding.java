package constants;

import android.view.View;

/**
 * Views of the gift store sheet (layout activity_gift_store). The activity fills the fields after
 * looking the views up; callers cast to the class the layout uses.
 */
public final class GiftStoreBinding {

    public View root;

    public View balanceValue;

    public View callGiftLayer;

    public View giftPager;

    public View pageDots;

    public View quantityButton;

    public View rechargeButton;

    public View selectedCost;

    public View sendGiftButton;

    public View stateText;
}
