/*
 * Maps the intent's "arg1" extra to a theme: "9000" selects success, "6001" cancel, and any other
 * or missing value failure.
 */
package com.mellabex.health.payResult

class CusAliPayResultActivity : PayResultAbsActivity() {

    private val aliPayResult by lazy {
        intent.getStringExtra("arg1")
    }


    override fun doExtra() {
        if (aliPayResult == "9000") {
            buildSuccessTheme();
        } else if (aliPayResult == "6001") {
            buildCancelTheme();
        } else {
            buildFailureTheme();
        }
    }

}
