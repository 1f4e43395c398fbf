/*
 * Creates the five tables of Order01.db when it is first opened at version 1; the activities and
 * tests then reach it through readableDatabase or writableDatabase. Salesorder lines carry the
 * customer's npartyid and the product's nid, and Customer.camount holds each customer's total as
 * text.
 */
package com.example.order01

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// The local store of the downloaded lists and of the orders taken on this device.
class MyHelper(context: Context) : SQLiteOpenHelper(context, "Order01.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE CompanyName (cname TEXT)")
        // When an insert leaves nqty out, it defaults to 0.
        db.execSQL("CREATE TABLE Product (ccompanyid TEXT, cname TEXT, cuom TEXT, nid INTEGER, npurrate REAL, nperunit INTEGER, nstock NUMERIC, nqty REAL DEFAULT 0, norderby INTEGER)")
        db.execSQL("CREATE TABLE Customer (cname TEXT, cgroupid TEXT, ccity TEXT, npartyid INTEGER, cphone TEXT, camount TEXT)")
        db.execSQL("CREATE TABLE Route (nid INTEGER, cname TEXT)")
        db.execSQL("CREATE TABLE Salesorder (ccustomer TEXT, nid INTEGER, nqty REAL, npartyid INTEGER, cuom TEXT, nonline TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
