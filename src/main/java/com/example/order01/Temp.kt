/*
 * One order line; nqty is replaced when the user edits it.
 */
package com.example.order01

data class Temp(val cname: String?, val cuom: String?, val nid: String?, var nqty: Double?)
