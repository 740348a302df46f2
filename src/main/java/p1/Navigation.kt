package p1

import android.view.View
import com.norneno.domain.App
import v5.Router

/** The app's router, which every screen navigates with. */
fun View.router(): Router = App.instance.getRouter()
