package com.example.order01

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Not a test: the start command of the README. It starts the stand-in orders server, then the app's
// launcher under Robolectric with URL_LOGIN pointed at it, and prints the texts of the screen it shows.
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(if (view.text.isEmpty()) "[" + view.hint + "]" else view.text.toString())
        else -> listOf()
    }

    @Test
    fun start() {
        OrdersServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            val login = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as LoginActivity
            login.URL_LOGIN = server.url("login.php")
            println(login.javaClass.simpleName + ": " + texts(login.window.decorView))
        }
    }
}
