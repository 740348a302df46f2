package comparators

import com.norneno.data.dto.foods.Food

/** Foods in their menu order ([Food.getSort]), then by name. */
class FoodComparator : Comparator<Food> {
    /**
     * Foods with equal sort values fall back to their name.
     */
    override fun compare(first: Food, second: Food) = compareValuesBy(first, second, { it.sort }, { it.name })
}
