package p1

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.ActivityField

/**
 * The words and icons that follow the shop's line of business.
 */
object ActivityFieldHelper {

    /** The catalogue's title. */
    @StringRes
    fun getActivityFieldNameRes(field: ActivityField): Int = when (field) {
        // The when has no else, so a new ActivityField will not compile until every function here
        // maps it.
        ActivityField.FOOD_AND_DRINK -> R.string.activity_food_menu
    }

    /** The catalogue's menu icon, [bold] for the bold menu style. */
    @DrawableRes
    fun getActivityFieldIconRes(field: ActivityField, bold: Boolean): Int = when (field) {
        ActivityField.FOOD_AND_DRINK -> if (bold) R.drawable.ic_menu_food_bold else R.drawable.ic_menu_food
    }

    /** [count] items, in words: "3 dishes". */
    fun formatActivityFieldCount(field: ActivityField, count: Int): String = when (field) {
        // count both picks the plural and fills the text, so 3 gives "3 dishes".
        ActivityField.FOOD_AND_DRINK -> ResourceStrings.getQuantityString(R.string.plurals_dishes_other, count, count)
    }

    /** The icon of an order's items. */
    @DrawableRes
    fun getActivityIcon(field: ActivityField): Int = getActivityFieldIconRes(field, false)
}
