package com.example.order01

// The customers that have an order, with their amounts and "P" while a line of theirs waits for upload;
// a tap opens that customer's order in TempViewActivity.
class SalesReportActivity : CustomerActivity() {

    override val SQLString = "SELECT cname, camount, IFNULL((SELECT MAX(nonline) FROM Salesorder WHERE Salesorder.npartyid = Customer.npartyid), ''), npartyid FROM Customer WHERE camount != '' ORDER BY cname"
    override val nextActivity : Class<*> = TempViewActivity::class.java
}
