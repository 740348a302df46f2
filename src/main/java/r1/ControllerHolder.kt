package r1

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norneno.domain.App
import com.norneno.domain.controller.IController
import com.norneno.domain.di.component.AppComponent
import javax.inject.Inject

/**
 * The app's activity base: injected from App's component before its onCreate, and holding the
 * controller that runs the screens' commands.
 */
abstract class ControllerHolder : AppCompatActivity() {

    @Inject
    lateinit var norneNoController: IController

    abstract fun injectDependencies(appComponent: AppComponent)

    /**
     * Throws if called before onCreate has injected the controller.
     */
    fun controller(): IController = norneNoController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, which may restore fragments that reach
        // controller() at once.
        injectDependencies(App.instance.getAppComponent())
        super.onCreate(savedInstanceState)
    }
}
