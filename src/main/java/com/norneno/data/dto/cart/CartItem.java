package com.norneno.data.dto.cart;

import com.norneno.data.dto.foods.CategoryModifiers;
import com.norneno.data.dto.foods.Food;
import com.norneno.data.dto.foods.FoodParameter;
import com.norneno.data.dto.specialOffers.SpecialOffer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A line of the basket: a food's parameter with its chosen modifiers, a count, and the offers
 * that act on it. A free item is a gift of the offer {@code offerId}.
 */
public class CartItem {
    /**
     * A fresh random id per object: two lines of the same food still differ, and the id stays
     * fixed as the count changes.
     */
    private final String diffId = UUID.randomUUID().toString();
    private int foodId;
    private String name;
    private String image;
    private FoodParameter chosenParameter;
    private int count;
    private long timestampCreate;
    private CartSettings cartSettings;
    private Bonuses bonuses;
    private boolean freeItem;
    private Integer offerId;
    private final List<SpecialOffer> specialOffers = new ArrayList<>();

    public CartItem(Food food, FoodParameter parameter, int count) {
        this.foodId = food.getId();
        this.name = food.getName();
        // Only the portrait picture is kept; a food without an image leaves it null.
        this.image = food.getImage() != null ? food.getImage().getPortrait() : null;
        this.chosenParameter = parameter;
        this.count = count;
        // Food.getCartSettings never returns null, so cartSettings is always set here; bonuses may
        // still be null.
        this.cartSettings = food.getCartSettings();
        this.bonuses = food.getBonuses();
    }

    /** A gift of the free-item offer {@code offerId}. */
    public static CartItem freeItem(Food food, FoodParameter parameter, int count, int offerId) {
        CartItem item = new CartItem(food, parameter, count);
        item.freeItem = true;
        item.offerId = offerId;
        return item;
    }

    /** Identifies this line in the basket, whatever its count. */
    public String getDiffId() { return diffId; }
    public int getFoodId() { return foodId; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public FoodParameter getChosenParameter() { return chosenParameter; }
    /**
     * Needs a chosen parameter; a null one throws here.
     */
    public int getParameterId() { return chosenParameter.getParameterId(); }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public void incCount() { count++; }
    /**
     * Unlike Modifier.decCount, this does not stop at zero.
     */
    public void decCount() { count--; }
    public long getTimestampCreate() { return timestampCreate; }
    public void setTimestampCreate(long timestampCreate) { this.timestampCreate = timestampCreate; }
    public CartSettings getCartSettings() { return cartSettings != null ? cartSettings : new CartSettings(); }
    public Bonuses getBonuses() { return bonuses; }
    public boolean isFreeItem() { return freeItem; }
    public Integer getOfferId() { return offerId; }
    /**
     * The live list, not a copy: changes made through it change this line's offers.
     */
    public List<SpecialOffer> getSpecialOffers() { return specialOffers; }
    public void clearItemOffers() { specialOffers.clear(); }
    public void addSpecialOffers(SpecialOffer offer) { specialOffers.add(offer); }

    /** The same thing ordered again: same parameter, modifiers and gift status. */
    public boolean isClone(CartItem other) {
        // Count and foodId are not compared; two gifts of different offers stay apart even with
        // equal parameters.
        return freeItem == other.freeItem
            && (offerId == null ? other.offerId == null : offerId.equals(other.offerId))
            && chosenParameter.sameWithParameter(other.chosenParameter);
    }

    /**
     * What the line counts for: the minimum order sum, the discount, free delivery; and
     * {@code modifiersMultiplier}: whether the chosen modifiers come with every unit (null: yes).
     */
    public static class CartSettings {
        /**
         * True unless the server says otherwise, so a line with no settings counts for all three.
         */
        private boolean minimumSum = true;
        private boolean discount = true;
        private boolean freeDelivery = true;
        private Boolean modifiersMultiplier;

        public boolean getMinimumSum() { return minimumSum; }
        public boolean getDiscount() { return discount; }
        public boolean getFreeDelivery() { return freeDelivery; }
        public Boolean getModifiersMultiplier() { return modifiersMultiplier; }
    }

    /** Whether the line earns bonuses ({@code accrual}) and may be paid with them ({@code withdraw}). */
    public static class Bonuses {
        private Boolean accrual;
        private Boolean withdraw;

        public Boolean getAccrual() { return accrual; }
        public Boolean getWithdraw() { return withdraw; }
    }
}
