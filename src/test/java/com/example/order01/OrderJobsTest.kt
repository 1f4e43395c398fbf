/*
 * Robolectric tests that drive the screens through their views, then check the local database,
 * shared preferences, toasts and started activities. Each test builds its data with the Support
 * helpers seed, choose and takeOrder, and order adds saved lines on top of seed. A screen opened
 * by another screen is brought up with next, which launches the intent the first screen started.
 */
package com.example.order01

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The jobs that need no server. Products list in the order Biscuits (Cs, 240 a case of 12), Soap (Cs, 480), Rusk (Pc, 35 a case of 12).
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {

    /**
     * Adds one line per customer. Anand Stores (101) gets 2 Cs of Biscuits, still marked "P". Bala
     * Traders (102) gets 1 Cs of Soap with an empty nonline. Both totals become Rs.480: 2 × 240
     * and 1 × 480.
     */
    private fun order() = db().apply {
        execSQL("INSERT INTO Salesorder (ccustomer, nid, nqty, npartyid, cuom, nonline) VALUES ('Anand Stores', 1, 2, 101, 'Cs', 'P'), ('Bala Traders', 3, 1, 102, 'Cs', '')")
        execSQL("UPDATE Customer SET camount = 'Rs.480'")
    }

    /**
     * Clicks a button that opens a confirm dialog, then clicks that dialog's `which` button, and
     * idles so the dialog's action finishes before the asserts.
     */
    private fun answer(activity: TempViewActivity, button: Int, which: Int) {
        activity.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun companyTapShowsItsProductsAndIsRememberedForTheNextStart() {
        seed()
        val main = start(MainActivity::class.java)
        assertEquals(listOf("Sunrise", "Hilltop"), texts(main.recyclerViewMenu, R.id.tvCompanyName))
        // Row 1 is Hilltop, whose only product is Soap.
        main.recyclerViewMenu.row(1).performClick()
        assertEquals(listOf("Soap"), texts(main.recyclerView, R.id.tvProductName))

        // A fresh MainActivity reads the same preferences, reopens on Hilltop and names it in a
        // toast.
        val again = start(MainActivity::class.java)
        assertEquals("Hilltop", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Soap"), texts(again.recyclerView, R.id.tvProductName))
    }

    @Test
    fun searchFiltersProductsByName() {
        seed()
        val main = start(MainActivity::class.java)
        // Lower-case "rus" still matches "Rusk".
        main.edProductSearch.setText("rus")
        assertEquals(listOf("Rusk"), texts(main.recyclerView, R.id.tvProductName))
    }

    @Test
    fun settingsShowOrHidePerUnitRateAndStock() {
        seed()
        // commit writes at once, so the MainActivity started next reads these flags.
        prefs().edit().putString("ShowPcePerUnit", "YES").putString("ShowRate", "NO").putString("ShowStock", "YES").commit()
        val row = start(MainActivity::class.java).recyclerView.row(0)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.tvPerUnit, R.id.tvRate, R.id.tvStock).map { row.findViewById<View>(it).visibility })
        assertEquals("Qty. 12", row.findViewById<TextView>(R.id.tvPerUnit).text.toString())
    }

    @Test
    fun choosingACustomerStoresItAndMainShowsIt() {
        seed()
        val main = start(MainActivity::class.java)
        main.tvCustomerName.performClick()
        val customers = next(main)
        assertEquals(listOf("Anand Stores", "Bala Traders"), texts(list(customers), R.id.textviewname))
        list(customers).row(1).performClick()
        // The tap stored Bala Traders' npartyid, 102, and the MainActivity it started shows the
        // name.
        assertEquals("102", prefs().getString("CustomerNameID", null))
        assertEquals("Bala Traders", (next(customers) as MainActivity).tvCustomerName.text.toString())
    }

    @Test
    fun quantitiesInsertUpdateAndDeleteLinesAndShowTheTotal() {
        val main = takeOrder(0 to "2")
        assertEquals("Rs.480", main.btSummary.text.toString())
        enterQty(main.recyclerView.row(0), "3")
        enterQty(main.recyclerView.row(2), "1")
        // Raising row 0 to 3 updated nid 1 in place instead of adding a line. Row 2, Rusk, added
        // nid 2 with its own unit, Pc.
        assertEquals(listOf("1|3|Cs", "2|1|Pc"), query("SELECT nid, nqty, cuom FROM Salesorder WHERE npartyid = 101 ORDER BY nid"))
        assertEquals("Rs.723", main.btSummary.text.toString())   // 720 + 35 / 12
        enterQty(main.recyclerView.row(0), "0")
        assertEquals(listOf("2"), query("SELECT nid FROM Salesorder"))
        // Setting row 0 to 0 deleted its line. Rusk alone is 35 / 12 ≈ 2.92, shown as Rs.3, just
        // as 722.92 was shown as Rs.723 above.
        assertEquals("Rs.3", main.btSummary.text.toString())
        db().execSQL("DELETE FROM Product WHERE nid = 2")   // as a download without it does
        // With its product gone, the remaining line no longer counts toward the total on either
        // screen.
        assertEquals("Rs.0", start(MainActivity::class.java).btSummary.text.toString())
        assertEquals("Rs.0", start(TempViewActivity::class.java).findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }

    @Test
    fun aQuantityWithNoCustomerOpensTheCustomerListInstead() {
        seed()
        val main = start(MainActivity::class.java)
        enterQty(main.recyclerView.row(0), "2")
        // With no customer chosen, the quantity writes no line, and CustomerActivity is started
        // instead.
        assertEquals(CustomerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(listOf<String>(), query("SELECT nid FROM Salesorder"))
    }

    @Test
    fun refreshWithACustomerDialsTenDigitsOrSaysNoPhoneNumber() {
        val main = takeOrder()
        main.btRefresh.performClick()
        val dial = shadowOf(main).nextStartedActivity
        // Anand Stores' phone, 077123456789, has 12 digits; only the first ten, 0771234567, are
        // dialled.
        assertEquals(Intent.ACTION_DIAL to "tel:0771234567", dial.action to dial.dataString)

        db().execSQL("INSERT INTO Customer (cname, npartyid) VALUES ('City Mart', 103)")
        for (id in listOf("102", "103", "999")) {   // a short phone, none, and a customer no longer in the table
            // Clearing the toasts means each round's assertion sees only the message shown in that
            // round.
            ShadowToast.reset()
            choose("Bala Traders", id)
            start(MainActivity::class.java).btRefresh.performClick()
            assertEquals("No Phone Number", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun summaryShowsTheLinesAndTotalAndTakesNewQuantities() {
        val main = takeOrder(0 to "2")
        main.btSummary.performClick()
        // The summary lists only this customer's lines: one Biscuits line at Rs.480.
        val summary = next(main)
        assertEquals(listOf("Biscuits"), texts(list(summary), R.id.tvProductName))
        assertEquals("Rs.480", summary.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
        // A quantity entered on the summary rewrites the same line, and the total becomes 1 × 240
        // = Rs.240.
        enterQty(list(summary).row(0), "1")
        assertEquals(listOf("1"), query("SELECT nqty FROM Salesorder"))
        assertEquals("Rs.240", summary.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }

    @Test
    fun saveRefusesAnOrderWithNoCustomerOrNoTotal() {
        seed()
        // No customer has been chosen yet, so Save is refused.
        start(TempViewActivity::class.java).findViewById<View>(R.id.btSave).performClick()
        assertEquals("Invalid Order.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Bala Traders is chosen but has no lines, so Save is still refused.
        choose("Bala Traders", "102")
        start(TempViewActivity::class.java).findViewById<View>(R.id.btSave).performClick()
        assertEquals("Invalid Order.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesThisCustomersOrderOnlyOnYes() {
        seed()
        order()
        choose("Anand Stores", "101")
        val summary = start(TempViewActivity::class.java)
        answer(summary, R.id.btDelete, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, query("SELECT nid FROM Salesorder").size)
        answer(summary, R.id.btDelete, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("102"), query("SELECT npartyid FROM Salesorder"))
        // Yes removed only 101's line and blanked Anand Stores' camount; Bala Traders keeps
        // Rs.480.
        assertEquals(listOf("Anand Stores|", "Bala Traders|Rs.480"), query("SELECT cname, camount FROM Customer"))
        // The chosen customer id is reset to "ID".
        assertEquals("ID", prefs().getString("CustomerNameID", null))
    }

    @Test
    fun deleteAllRemovesEveryOrder() {
        seed()
        order()
        choose("Anand Stores", "101")
        answer(start(TempViewActivity::class.java), R.id.btDeleteAll, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), query("SELECT nid FROM Salesorder"))
        // query prints a null camount as empty, so "|" matches both a cleared amount and a null
        // one.
        assertEquals(listOf("|", "|"), query("SELECT camount, '' FROM Customer"))
    }

    @Test
    fun salesReportListsOrdersWithPendingFlagsAndOpensOne() {
        seed()
        order()
        // City Mart has no camount at all. In SQL, camount != '' is not true for NULL, so the
        // report leaves City Mart out.
        db().execSQL("INSERT INTO Customer (cname, npartyid, cphone) VALUES ('City Mart', 103, '')")
        val summary = start(TempViewActivity::class.java)
        summary.findViewById<View>(R.id.btReport).performClick()
        val report = list(next(summary))
        assertEquals(listOf("Anand Stores", "Bala Traders"), texts(report, R.id.textviewname))
        assertEquals(listOf("Rs.480", "Rs.480"), texts(report, R.id.textviewamount))
        // Anand Stores' line still has nonline "P", so MAX(nonline) gives "P"; Bala Traders' only
        // line has an empty nonline.
        assertEquals(listOf("P", ""), texts(report, R.id.tvOnline))
        report.row(0).performClick()
        // The report row's tap started the summary from the report activity, which is reached here
        // through the list's context.
        val opened = next(report.context as Activity)
        assertEquals("Anand Stores", opened.findViewById<TextView>(R.id.txtTVCustomerName).text.toString())
        assertEquals("Rs.480", opened.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }

    @Test
    fun newOrderClearsTheCustomerAndOpensTheCustomerList() {
        choose("Anand Stores", "101")
        val summary = start(TempViewActivity::class.java)
        summary.findViewById<View>(R.id.fabTempView).performClick()
        // The new-order button resets both keys to "Customer" and "ID" before it opens the
        // customer list.
        assertEquals("Customer|ID", prefs().getString("CustomerNameSelect", null) + "|" + prefs().getString("CustomerNameID", null))
        assertEquals(CustomerActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
    }
}
