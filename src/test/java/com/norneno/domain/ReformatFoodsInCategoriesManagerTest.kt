/*
 * Feeds ReformatFoodsInCategoriesManager a flat food list and a flat category list, both parsed
 * from JSON, and checks the menu it builds. System categories come first, followed by the
 * top-level categories, with foods and subcategories attached to them. The assertions show that a
 * category whose only food is unpublished, and a subcategory with no foods, are left out.
 */
package com.norneno.domain

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReformatFoodsInCategoriesManagerTest {

    @Test
    fun foodsGoToTheirCategoriesSubCategoriesAndTheSystemOnes() {
        val gson = Gson()
        val foods: List<Food> = gson.fromJson(
            """[{"id":1,"name":"Soup","categoryId":10,"published":true,"sort":2,"options":{"recommend":true}},
            {"id":2,"name":"Salad","categoryId":10,"published":true,"sort":1},
            {"id":3,"name":"Tea","categoryId":21,"published":true,"popularSort":1},
            {"id":4,"name":"Old","categoryId":30,"published":false}]""", object : TypeToken<List<Food>>() {}.type
        )
        val categories: MutableList<CategoryFood> = gson.fromJson(
            """[{"id":10,"sort":2,"name":"Kitchen","published":true,"isNotExistsParent":true},
            {"id":20,"sort":1,"name":"Drinks","published":true,"isNotExistsParent":true},
            {"id":21,"parentId":20,"name":"Hot","published":true},
            {"id":22,"parentId":20,"name":"Cold","published":true},
            {"id":30,"sort":3,"name":"Archive","published":true,"isNotExistsParent":true}]""",
            object : TypeToken<MutableList<CategoryFood>>() {}.type
        )

        // favoriteItems holds food ids, and id 2 (Salad) is the one that fills the Favorites
        // category.
        val menu = ReformatFoodsInCategoriesManager().run(foods, categories, favoriteItems = listOf(2))

        // Recommended, Popular and Favorites come from the recommend option, popularSort and the
        // favorite id. Drinks (sort 1) comes before Kitchen (sort 2), and Archive is gone because
        // its only food is unpublished.
        assertEquals(listOf("Recommended", "Popular", "Favorites", "Drinks", "Kitchen"), menu.categories.map { it.name })
        // Foods within a category follow their sort values, so Salad (1) comes before Soup (2).
        assertEquals(listOf("Salad", "Soup"), menu.categories[4].foods?.map { it.name })
        // Cold has no foods, so it is not among the Drinks subcategories.
        assertEquals(listOf("Hot"), menu.categories[3].subCategories?.map { it.name })
        assertEquals(listOf("Soup"), menu.categories[0].foods?.map { it.name })
    }
}
