/*
 * Each function returns a Screen whose lambda builds a new fragment every time createFragment is
 * called, so a screen can be opened more than once. The arguments are captured when the Screen is
 * made. The router takes these Screens in navigateTo, and ContainerNavigator runs the lambda when
 * it applies the resulting ADD or REPLACE.
 */
package x1

import a3.BasketFragment
import a5.SaleFragment
import app.ui.dialog.VacanciesFragment
import com.norneno.data.dto.foods.Food
import com.norneno.presentation.feature.auth.LoginFragment
import com.norneno.presentation.base.view.PickupDeliverySwitcherView.SwitcherTarget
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
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.vacancies.ClientCardType
import com.norneno.presentation.feature.address.AddressesFragment
import com.norneno.presentation.feature.auth.RegistrationFragment
import com.norneno.presentation.feature.bonus.BonusesFragment
import com.norneno.presentation.feature.user.CardFragment
import v2.ProfileEditFragment

/** The screens the app's shell opens. */
object AppScreens {
    fun menu() = Screen { MenuFragment() }
    /**
     * A null target, the default, is passed on to LocationsFragment.newInstance as it is.
     */
    fun location(target: SwitcherTarget? = null) = Screen { LocationsFragment.newInstance(target) }
    fun profile() = Screen { ProfileFragment() }
    /**
     * registrationScreen() without an AuthDto builds this same LoginFragment.
     */
    fun login() = Screen { LoginFragment() }
    fun sales() = Screen { SaleFragment() }
    /**
     * basket() and cart() build different fragments: BasketFragment here, CartFragment in cart().
     */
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
    /**
     * The food is captured here and given to ModifiersFragment.create each time the screen is
     * opened.
     */
    fun modifiers(food: Food) = Screen { ModifiersFragment.create(food) }

    /** The code screen for the phone in [authDto]; without one, the sign-in starts at the phone (login). */
    fun registrationScreen(authDto: AuthDto? = null, telegram: Boolean = false) =
        Screen { if (authDto == null) LoginFragment() else RegistrationFragment.create(authDto, telegram) }
    /**
     * The code may be null; it is passed on to CardFragment.create together with the card type.
     */
    fun cardScreen(code: String?, type: ClientCardType) = Screen { CardFragment.create(code, type) }
    fun addressesScreen() = Screen { AddressesFragment() }
    /**
     * A null address opens the form for a new address, and a given one opens that address for
     * editing.
     */
    fun addressDetailsScreen(address: Address?) = Screen { ProfileEditFragment.create(address) }
    fun bonusesScreen() = Screen { BonusesFragment() }
    fun cart() = Screen { CartFragment() }
}
