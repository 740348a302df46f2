package comparators

import com.norneno.data.dto.foods.CategoryFood

/** Categories in their menu order ([CategoryFood.sort]), then by name. */
class CategoryFoodComparator : Comparator<CategoryFood> {
    /**
     * Categories with equal sort values fall back to their name.
     */
    override fun compare(first: CategoryFood, second: CategoryFood) =
        compareValuesBy(first, second, CategoryFood::sort, CategoryFood::name)
}
