/*
 * Builds a food menu from flat lists of foods and categories, changing the caller's categories
 * list in place. run first adds or removes the three system categories. It then groups published
 * foods by category id, also copying them into the recommended, popular and favorites groups, and
 * gives each sorted group to its published category. Finally, createMenuFood nests non-empty child
 * categories under their published parents and sorts each level. Each step reads what the previous
 * one wrote: the emptiness checks, for example, use the foods assigned earlier.
 */
package com.norneno.domain.managers.menu

import android.util.SparseArray

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.MenuFood

import java.util.ConcurrentModificationException

import comparators.CategoryFoodComparator
import comparators.FoodComparator

import utils.ListUtils
import p1.ResourceStrings
import utils.SparseArrayUtils

/**
 * Распределяет все полученные блюда по соответствующим категориям,
 * а так же формирует меню из категорий и перечня всех продутков для списка блюд
 */
class ReformatFoodsInCategoriesManager {

    /**
     * Both comparators are only used to sort lists in place: categoryFoodComparator for categories
     * at each menu level, foodComparator for the foods inside a category.
     */
    private val categoryFoodComparator: Comparator<CategoryFood> = CategoryFoodComparator()
    private val foodComparator: Comparator<Food> = FoodComparator()

    /*
        Добавляем системные категори "Рекомендуемые", "Популярные" и "Избранное"
     */
    private fun addCustomCategories(categories: MutableList<CategoryFood>, favoriteItems: List<Int>?) {

        val recommendedCategoryName = ResourceStrings.getString(R.string.menu_category_recommended)

        // A category is matched by its display name, not by id, so any category already carrying
        // that name stops a second one from being added.
        val recommendedCategory = categories.find { it.name == recommendedCategoryName }

        if (recommendedCategory == null) {
            categories.add(
                CategoryFood(
                    KEY_RECOMMENDED,
                    -3,
                    0,
                    recommendedCategoryName,
                    null,
                    null,
                    true,
                    true
                )
            )
        }

        val popularCategoryName = ResourceStrings.getString(R.string.menu_category_popular)

        val popularCategory = categories.find { it.name == popularCategoryName }

        if (popularCategory == null) {

            categories.add(
                CategoryFood(
                    KEY_POPULAR,
                    -2,
                    0,
                    popularCategoryName,
                    null,
                    null,
                    true,
                    true
                )
            )
        }

        val favoriteCategoryName = ResourceStrings.getString(R.string.menu_category_favorites)

        val favoriteCategory = categories.find { it.name == favoriteCategoryName }

        // The favorites category exists only while there are favorite ids. It is added when it is
        // missing and the ids are non-empty, and removed when it exists and the ids are null or
        // empty. In the other two cases the list is left as is.
        if (favoriteCategory == null && !favoriteItems.isNullOrEmpty()) {

            categories.add(
                CategoryFood(
                    KEY_FAVORITE,
                    -1,
                    0,
                    favoriteCategoryName,
                    null,
                    null,
                    true,
                    true
                )
            )

        } else if (favoriteItems.isNullOrEmpty() && favoriteCategory != null) {

            categories.remove(favoriteCategory)
        }
    }

    private fun createMenuFood(categories: MutableList<CategoryFood>): MenuFood {

        // Parents are collected before getChildCategories runs, because that call removes child
        // categories without foods from the list. Parents are the published categories with no
        // parent, keyed by id.
        val parentCategories = getParentCategories(categories)

        val childCategories = getChildCategories(categories)

        // When no child category with foods remains, every entry left in the list is top-level, so
        // the flat list only needs cleaning and sorting.
        if (SparseArrayUtils.isEmpty(childCategories)) {

            removeEmptyCategories(categories)

            sortCategories(categories)

            return MenuFood(categories)
        }

        // Keys are removed after the loop, because deleting from the SparseArray while walking it
        // by index with keyAt and valueAt would shift later entries.
        val rmKeys: MutableList<Int> = mutableListOf()

        val parentCount = parentCategories.size()

        for (i in 0 until parentCount) {

            if (parentCount != parentCategories.size()) {
                throw ConcurrentModificationException()
            }

            val key = parentCategories.keyAt(i)

            val pFood = parentCategories.valueAt(i)

            val childs = childCategories[pFood.id]

            removeEmptyCategories(childs)

            // A parent is dropped only when it has neither children with foods nor foods of its
            // own. For example, parent 6 with nothing is removed, while parent 5 with no foods and
            // one child holding three foods is kept.
            if (ListUtils.isNullOrEmpty(childs) && ListUtils.isNullOrEmpty(pFood.foods)) {

                rmKeys.add(key)

            } else {

                sortCategories(childs)

                // Set to null when no child category names this parent.
                pFood.subCategories = childs
            }

        }

        SparseArrayUtils.removeKeys(parentCategories, rmKeys)

        // Only surviving parents are copied, so a child whose parentId names no published
        // top-level category is left out of the menu.
        val finishCategories: MutableList<CategoryFood> = mutableListOf()

        val finishCount = parentCategories.size()

        for (i in 0 until finishCount) {
            if (finishCount != parentCategories.size()) {
                throw ConcurrentModificationException()
            }
            finishCategories.add(parentCategories.valueAt(i))
        }

        sortCategories(finishCategories)

        return MenuFood(finishCategories)
    }

    private fun getCategoriesFoods(
        foods: List<Food>,
        favoriteItems: List<Int>?
    ): SparseArray<MutableList<Food>> {

        val result = SparseArray<MutableList<Food>>()

        // The same Food object can land in up to four lists. For example, a published food with
        // categoryId 10, the recommend option, popularSort 3 and an id among the favorites goes
        // under 10, KEY_RECOMMENDED, KEY_POPULAR and KEY_FAVORITE.
        for (food in foods) {

            // Unpublished foods are skipped before any grouping, so they never reach the system
            // groups either.
            if (!food.isPublished) {
                continue
            }

            val categoryId = food.categoryId

            var categoryFoods = result[categoryId]

            if (categoryFoods == null) {
                categoryFoods = mutableListOf()
            }

            categoryFoods.add(food)

            result.put(categoryId, categoryFoods)

            /*
             * Групируем рекомендуемые
             */
            if (food.options?.recommend == true) {

                var recommendedFoods = result[KEY_RECOMMENDED]

                if (recommendedFoods == null) {
                    recommendedFoods = mutableListOf()
                }

                recommendedFoods.add(food)

                result.put(KEY_RECOMMENDED, recommendedFoods)
            }

            /*
             * Групируем популярные
             */
            if (food.popularSort > 0) {

                var popularFoods = result[KEY_POPULAR]

                if (popularFoods == null) {
                    popularFoods = mutableListOf()
                }

                popularFoods.add(food)

                result.put(KEY_POPULAR, popularFoods)
            }

            /*
             * Групируем избранное
             */
            if (favoriteItems?.contains(food.id) == true) {

                var favoriteFoods = result[KEY_FAVORITE]

                if (favoriteFoods == null) {
                    favoriteFoods = mutableListOf()
                }

                favoriteFoods.add(food)

                result.put(KEY_FAVORITE, favoriteFoods)
            }
        }



        return result
    }

    //формирует структуру подкатегорий и убирает из списка подкатегории без блюд
    private fun getChildCategories(categories: MutableList<CategoryFood>): SparseArray<MutableList<CategoryFood>> {

        val result = SparseArray<MutableList<CategoryFood>>()

        val iterator = categories.iterator()
        while (iterator.hasNext()) {
            val food = iterator.next()
            // Only categories that have a parent are handled here; top-level ones stay in the list
            // untouched.
            if (!food.isNotExistsParent) {

                //если у подкатегории нет блюд, удаляем её и игнорируем
                if (ListUtils.isNullOrEmpty(food.foods)) {
                    iterator.remove()
                    continue
                    //если наполнение для категории отсутствует, то нет смысла её отображать
                } else {

                    var childCategories = result[food.parentId]

                    if (childCategories == null) {
                        childCategories = mutableListOf()
                    }

                    childCategories.add(food)

                    result.put(food.parentId, childCategories)
                }
            }
        }

        return result
    }

    private fun getParentCategories(categories: MutableList<CategoryFood>): SparseArray<CategoryFood> {

        val result = SparseArray<CategoryFood>()
        val onlyParent = mutableListOf<CategoryFood>()

        // Unpublished top-level categories are excluded here, so they never become menu roots when
        // child categories exist.
        onlyParent.addAll(categories.filter { it.isNotExistsParent && it.published })

        for (category in onlyParent) {
            result.put(category.id, category)
        }

        return result
    }

    private fun removeEmptyCategories(categories: MutableList<CategoryFood>?) {

        categories?.let { listCategories ->

            val iterator = listCategories.iterator()

            while (iterator.hasNext()) {
                if (ListUtils.isNullOrEmpty(iterator.next().foods)) {
                    iterator.remove()
                }
            }
        }
    }

    private fun setFoodsInCategory(
        categories: List<CategoryFood>,
        categoriesFoods: SparseArray<MutableList<Food>>
    ) {

        // Only published categories with a non-empty group are assigned; every other category
        // keeps whatever foods value it already had.
        for (category in categories) {

            if (!category.published) {
                continue
            }

            val foods = categoriesFoods[category.id]

            if (foods.isNullOrEmpty()) {
                continue
            }

            // The group is sorted in place and then given to the category as the same list object,
            // so a category whose id is KEY_POPULAR receives exactly the list built under that
            // key.
            sortFoods(foods)

            category.foods = foods
        }
    }

    private fun sortCategories(categories: MutableList<CategoryFood>?) {

        categories
            ?.sortWith(categoryFoodComparator)
    }

    private fun sortFoods(foods: MutableList<Food>) {

        foods
            .sortWith(foodComparator)
    }

    fun isSystemCategory(id: Int): Boolean {
        // Recognizes, by id, the three categories created in addCustomCategories.
        return id == KEY_RECOMMENDED || id == KEY_POPULAR || id == KEY_FAVORITE
    }

    fun run(
        foods: List<Food>,
        categories: MutableList<CategoryFood>,
        favoriteItems: List<Int>? = null
    ): MenuFood {

        // System categories must be in the list before foods are assigned, or their groups would
        // find no matching id. Foods must be assigned before createMenuFood, because its emptiness
        // checks read them. With the default null favorites, any favorites category is removed.
        addCustomCategories(categories, favoriteItems)

        setFoodsInCategory(categories, getCategoriesFoods(foods, favoriteItems))

        return createMenuFood(categories)
    }

    /**
     * Each key is both the id of a created system category and the grouping key used in
     * getCategoriesFoods; that shared value is how setFoodsInCategory hands each system category
     * its foods.
     */
    companion object {
        /** The ids of the system categories, below any id the server gives. */
        private const val KEY_RECOMMENDED = -103
        private const val KEY_POPULAR = -102
        private const val KEY_FAVORITE = -101
    }
}
