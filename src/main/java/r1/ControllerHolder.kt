package r1

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's activity base. (The lead's issue 6 adds the controller it holds.)
 */
abstract class ControllerHolder : AppCompatActivity()
