/*
 * One product row for the product list; only nqty can change.
 */
package com.example.order01

data class Product(val ccompanyid: String?, val cname: String?, val cuom: String?, val nid: String?, val nperunit: String?,
                   val nstock: String?, val cperunit: String?, val cstock: String?, var nqty: Double?, val crate: String?)
