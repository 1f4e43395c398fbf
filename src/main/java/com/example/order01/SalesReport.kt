/*
 * One list row: name, amount, nonline flag and npartyid, all as text.
 */
package com.example.order01

data class SalesReport(val cname: String, val namount: String, val nonline: String, val npartyid: String)
