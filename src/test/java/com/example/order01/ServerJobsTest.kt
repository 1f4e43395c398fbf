/*
 * Robolectric tests of sign-in, download and upload, run against a local orders server process
 * that OrdersServer starts for each test. Each test first checks that the screen's own URL uses
 * https. It then overwrites that var with server.url so the requests reach the local server. It
 * waits with waitFor, because Volley's replies arrive off the main thread.
 */
package com.example.order01

import android.database.sqlite.SQLiteDatabase
import android.view.View
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The jobs that talk to the server, against the stand-in of stubs/.
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server process and
     * database, which stop closes.
     */
    private val server = OrdersServer()

    @After
    fun stop() = server.close()

    @Test
    fun signInStoresTheDevicesSettingsAndOpensMainButRefusesAnUnknownCode() {
        val login = start(LoginActivity::class.java)
        assertTrue(login.URL_LOGIN.startsWith("https://"))
        login.URL_LOGIN = server.url("login.php")
        login.edDeviceCode.setText("DEV999")
        login.btSignIn.performClick()
        // An unknown code gets the server's message as a toast, and nothing is stored.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Unknown device code." })
        assertFalse(prefs().contains("SignedInDeviceName"))

        login.edDeviceCode.setText("DEV100")
        login.btSignIn.performClick()
        assertTrue(waitFor { prefs().contains("SignedInDeviceName") })
        val keys = listOf("SignedInDeviceName", "SignedInDeviceServer", "SignedInDeviceDBName", "SignedInDeviceUserName", "ShowPcePerUnit", "ShowRate", "ShowStock")
        assertEquals(listOf("DEV100", "db.local", "agency01", "salesman1", "YES", "YES", "NO"), keys.map { prefs().getString(it, null) })
        assertTrue(next(login) is MainActivity)
    }

    /**
     * Points all four download URLs at the given server script names, then taps btRefresh to start
     * the download.
     */
    private fun download(main: MainActivity, url: (String) -> String) = main.apply {
        URL_COMPANY = url("company.php")
        URL_PRODUCTS = url("product2.php")
        URL_CUSTOMER = url("customer2.php")
        URL_ROUTE = url("route.php")
        btRefresh.performClick()
    }

    @Test
    fun downloadFillsTheTablesAndRefreshShowsThem() {
        seed()
        val counts = "SELECT (SELECT COUNT(*) FROM CompanyName), (SELECT COUNT(*) FROM Product), (SELECT COUNT(*) FROM Customer), (SELECT COUNT(*) FROM Route)"
        val failed = start(MainActivity::class.java)
        assertTrue(listOf(failed.URL_COMPANY, failed.URL_PRODUCTS, failed.URL_CUSTOMER, failed.URL_ROUTE).all { it.startsWith("https://") })
        // With every URL on missing.php, the requests fail and the error toast appears.
        download(failed) { server.url("missing.php") }
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast().startsWith("Registration Error") })
        // After the failure the tables still hold seed's counts: 2 companies, 3 products, 2
        // customers and 0 routes.
        assertEquals(listOf("2|3|2|0"), query(counts))

        val main = download(start(MainActivity::class.java)) { server.url(it) }
        // A successful download leaves the tables with the server's counts, going from 2|3|2|0 to
        // 3|7|3|2, and changes the button's label to "R".
        assertTrue(waitFor { query(counts) == listOf("3|7|3|2") })
        assertEquals("R", main.btRefresh.text.toString())

        // A tap while the label reads "R" shows the downloaded lists and sets the label back to
        // "D".
        main.btRefresh.performClick()
        assertEquals(listOf("Sunrise Foods", "Blue Lake Dairy", "Hilltop Soaps"), texts(main.recyclerViewMenu, R.id.tvCompanyName))
        assertEquals(7, main.recyclerView.adapter!!.itemCount)
        assertEquals("D", main.btRefresh.text.toString())
    }

    @Test
    fun uploadSendsTheLinesAndMarksThemUploadedOnlyOnSuccess() {
        val main = takeOrder(0 to "2", 2 to "1")
        main.btSummary.performClick()
        val refused = next(main) as TempViewActivity
        refused.URL_SAVE_ORDER_LIST = server.url("missing.php")
        refused.findViewById<View>(R.id.btSave).performClick()
        // A failed upload leaves both lines marked "P".
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast().startsWith("Upload Failed.") })
        assertFalse(ShadowToast.showedToast("Saved Successfully"))
        assertEquals(listOf("P", "P"), query("SELECT nonline FROM Salesorder"))

        choose("Anand Stores", "101")
        val summary = start(TempViewActivity::class.java)
        summary.URL_SAVE_ORDER_LIST = server.url("UploadOrder3.php")
        summary.findViewById<View>(R.id.btSave).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Saved Successfully" })
        // On success both lines lose their "P", and the server's orders table holds them with the
        // chosen customer's partyid and name.
        assertEquals(listOf("", ""), query("SELECT nonline FROM Salesorder"))
        val orders = SQLiteDatabase.openDatabase(server.dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(listOf("101|Anand Stores|1|2|Cs", "101|Anand Stores|2|1|Pc"), query("SELECT partyid, customer, nid, qty, uom FROM orders ORDER BY nid", orders))
        // After the upload the chosen customer is reset and the sales report is opened.
        assertEquals("Customer", prefs().getString("CustomerNameSelect", null))
        assertEquals(SalesReportActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
    }
}
