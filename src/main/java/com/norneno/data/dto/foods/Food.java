package com.norneno.data.dto.foods;

import com.norneno.data.dto.cart.CartItem;

import java.util.Collections;
import java.util.List;

/**
 * A dish of the menu with its parameters (sizes). Besides the server's data it keeps the menu's
 * state: the chosen parameter and how many of it are chosen ({@code parameterCount}), and the count
 * on the modifiers screen ({@code modifierCount}).
 */
public class Food implements Cloneable {
    private int id;
    private String name;
    private String description;
    private int categoryId;
    private int sort;
    private int popularSort;
    private boolean published;
    private boolean onlyInforming;
    private Image image;
    private Options options;
    private List<Label> labels;
    private List<FoodParameter> parameters;
    private CartItem.CartSettings cartSettings;
    private CartItem.Bonuses bonuses;

    private FoodParameter chosenParameter;
    private int chosenParameterPosition;
    private int parameterCount;
    /**
     * The modifiers screen starts at one unit.
     */
    private int modifierCount = 1;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getCategoryId() { return categoryId; }
    public int getSort() { return sort; }
    public int getPopularSort() { return popularSort; }
    public boolean isPublished() { return published; }
    /** A card that tells about something and cannot be ordered. */
    public boolean isOnlyInforming() { return onlyInforming; }
    public Image getImage() { return image; }
    public Options getOptions() { return options; }
    /**
     * Never null: a food without labels gets an empty, unmodifiable list.
     */
    public List<Label> getLabels() { return labels != null ? labels : Collections.<Label>emptyList(); }
    public List<FoodParameter> getParameters() { return parameters; }
    /**
     * A fresh default object on each call when the server sent none.
     */
    public CartItem.CartSettings getCartSettings() { return cartSettings != null ? cartSettings : new CartItem.CartSettings(); }
    public CartItem.Bonuses getBonuses() { return bonuses; }

    /** The parameter the customer picked, the one at {@code chosenParameterPosition} until then. */
    public FoodParameter getChosenParameter() {
        // With no parameters this stays null, and getChosenParameterId and
        // isChosenParameterWithModifiers then throw.
        if (chosenParameter == null && parameters != null && !parameters.isEmpty()) {
            // A position past the end falls back to the last parameter: position 3 with two
            // parameters picks the second. The pick is kept until setChosenParameterPosition
            // clears it.
            chosenParameter = parameters.get(Math.min(chosenParameterPosition, parameters.size() - 1));
        }
        return chosenParameter;
    }
    public void setChosenParameter(FoodParameter chosenParameter) { this.chosenParameter = chosenParameter; }
    public int getChosenParameterId() { return getChosenParameter().getParameterId(); }
    public int getChosenParameterPosition() { return chosenParameterPosition; }
    /** Chooses the parameter at [position]; the one chosen by itself before is forgotten. */
    public void setChosenParameterPosition(int position) {
        this.chosenParameterPosition = position;
        // Clearing makes the next getChosenParameter take the parameter at the new position.
        this.chosenParameter = null;
    }
    public boolean isChosenParameterWithModifiers() { return getChosenParameter().isHaveModifiers(); }

    public boolean isAnyParameterHaveModifier() {
        // No parameters means no modifiers.
        if (parameters == null) return false;
        for (FoodParameter parameter : parameters) if (parameter.isHaveModifiers()) return true;
        return false;
    }

    public int getParameterCount() { return parameterCount; }
    public void setParameterCount(int parameterCount) { this.parameterCount = parameterCount; }
    public void clearParameterCount() { parameterCount = 0; }
    public int getModifierCount() { return modifierCount; }
    public void setModifierCount(int modifierCount) { this.modifierCount = modifierCount; }

    /** A shallow copy: the copy can be given another chosen parameter and counts. */
    @Override
    public Food clone() {
        try {
            // Shallow: the copy shares the parameters list and the chosen FoodParameter object, so
            // a parameter's counts change in both.
            return (Food) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Food implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public static class Image {
        private String originalImage;
        private String landscape;
        private String portrait;

        public String getOriginalImage() { return originalImage; }
        public String getLandscape() { return landscape; }
        public String getPortrait() { return portrait; }
    }

    public static class Options {
        private Boolean recommend;
        private Boolean hideCostIfZero;

        public Boolean getRecommend() { return recommend; }
        public Boolean getHideCostIfZero() { return hideCostIfZero; }
    }
}
