package x1

import a3.BasketFragment
import a5.SaleFragment
import app.ui.dialog.VacanciesFragment
import com.norneno.data.dto.foods.Food
import com.norneno.presentation.feature.auth.LoginFragment
import com.norneno.presentation.feature.locations.LocationsFragment
import com.norneno.presentation.feature.maps.MapFragment
import com.norneno.presentation.feature.modifiers.ModifiersFragment
import f5.ProfileFragment
import h3.ChatFragment
import j3.DeveloperSettingsFragment
import j4.MenuFragment
import l3.ReviewsFragment
import o2.AboutFragment
import q2.AboutAppFragment
import q3.OrderHistoryFragment
import r2.AdditionalFragment
import s4.NotificationsFragment
import t2.CartFragment
import v5.Screen

/** The screens the app's shell opens. */
object AppScreens {
    fun menu() = Screen { MenuFragment() }
    fun location() = Screen { LocationsFragment() }
    fun profile() = Screen { ProfileFragment() }
    fun login() = Screen { LoginFragment() }
    fun sales() = Screen { SaleFragment() }
    fun basket() = Screen { BasketFragment() }
    fun orderHistory() = Screen { OrderHistoryFragment() }
    fun reviews() = Screen { ReviewsFragment() }
    fun chat() = Screen { ChatFragment() }
    fun notifications() = Screen { NotificationsFragment() }
    fun about() = Screen { AboutFragment() }
    fun vacancies() = Screen { VacanciesFragment() }
    fun aboutApp() = Screen { AboutAppFragment() }
    fun additional() = Screen { AdditionalFragment() }
    fun developerSettings() = Screen { DeveloperSettingsFragment() }
    fun mapScreen(fromLocations: Boolean) = Screen { MapFragment.newInstance(fromLocations) }
    fun modifiers(food: Food) = Screen { ModifiersFragment.create(food) }
    fun cart() = Screen { CartFragment() }
}
