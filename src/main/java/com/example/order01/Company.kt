/*
 * Holds one company name for a row of the company list.
 */
package com.example.order01

data class Company(val cname: String?)
