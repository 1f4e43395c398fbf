/*
 * Helpers shared by the Robolectric tests and StartApp. They read the app's shared preferences and
 * SQLite database directly, seed sample rows, start activities and follow the intents they start,
 * and drive RecyclerView rows and quantity boxes. start, row and enterQty each idle the main
 * looper afterwards, so work the app posted has run before the caller asserts.
 */
package com.example.order01

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File

// Helpers of the tests and of StartApp.

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("com.example.firebaserecyclerviewkotlin", Context.MODE_PRIVATE)

fun db() = MyHelper(RuntimeEnvironment.getApplication()).writableDatabase

/**
 * Each row's columns are joined with "|" and a null column prints as empty, so Anand Stores with
 * no camount gives "Anand Stores|".
 */
fun query(sql: String, database: SQLiteDatabase = db()): List<String> = database.rawQuery(sql, null).use { c ->
    generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
}

/**
 * Adds two companies, three products and two customers, with no route, order line or camount.
 */
fun seed() = db().apply {
    execSQL("INSERT INTO CompanyName (cname) VALUES ('Sunrise'), ('Hilltop')")
    execSQL("INSERT INTO Product (ccompanyid, cname, cuom, nid, npurrate, nperunit, nstock, nqty, norderby) VALUES " +
            "('Sunrise', 'Biscuits', 'Cs', 1, 240, 12, 40, 0, 1), ('Sunrise', 'Rusk', 'Pc', 2, 35, 12, 8, 0, 2), ('Hilltop', 'Soap', 'Cs', 3, 480, 1, 5, 0, 1)")
    execSQL("INSERT INTO Customer (cname, cgroupid, ccity, npartyid, cphone) VALUES " +
            "('Anand Stores', 'G1', 'Kandy', 101, '077123456789'), ('Bala Traders', 'G1', 'Kandy', 102, '0812')")
}

/**
 * commit writes synchronously, before the next activity starts.
 */
fun choose(name: String, id: String) = prefs().edit().putString("CustomerNameSelect", name).putString("CustomerNameID", id).commit()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * setup runs the activity through create, start and resume, and then the looper is idled.
 */
fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(activity, intent).setup().get().also { idle() }

// Starts the activity that an intent names, as Android would.
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

/**
 * Launches the activity that `from` last asked to start; it throws if `from` started none.
 */
fun next(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity)

fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerView)

fun RecyclerView.row(position: Int): View {
    // Scrolling brings the row into the layout and idling lays it out, so its holder exists;
    // otherwise !! throws.
    scrollToPosition(position)
    idle()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun texts(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(id).text.toString() }

// Types a quantity into a row and confirms it with the keyboard's Done.
fun enterQty(row: View, qty: String) {
    val edQty = row.findViewById<EditText>(R.id.edQty)
    edQty.setText(qty)
    // Fires the listener that bindQty set, as the keyboard's Done key would.
    edQty.onEditorAction(EditorInfo.IME_ACTION_DONE)
    idle()
}

// Anand Stores, chosen on seeded data, takes quantities on MainActivity's product rows (row to quantity).
fun takeOrder(vararg quantities: Pair<Int, String>): MainActivity {
    seed()
    choose("Anand Stores", "101")
    // Rows are indexes into MainActivity's product list, so 0 to "2" orders two Biscuits.
    return start(MainActivity::class.java).also { main -> quantities.forEach { (row, qty) -> enterQty(list(main).row(row), qty) } }
}

// Lets Volley's replies reach the main thread, for at most `seconds`.
fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
    // Polls every 20 ms until done() is true or the time runs out; with the default of 20 seconds
    // it gives up after about 20 s and returns done() once more.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    return done()
}

// The stand-in orders server (stubs/orders_server.py) on a free port with a new database.
class OrdersServer : Closeable {
    /**
     * createTempFile reserves a unique name, and the file is deleted at once, so it does not exist
     * when the server starts on that path.
     */
    val dbFile: File = File.createTempFile("orders", ".db").also { it.delete() }
    private val process = ProcessBuilder("python3", "stubs/orders_server.py", "--port", "0", "--db", dbFile.path).start()
    /**
     * Port 0 lets the system pick a free port. The script's first output line is read as that
     * port, and the read blocks until the line is printed.
     */
    private val port = process.inputStream.bufferedReader().readLine()

    fun url(script: String) = "http://127.0.0.1:$port/php/agency/$script"

    override fun close() {
        process.destroy()
        process.waitFor()
        dbFile.delete()
    }
}
