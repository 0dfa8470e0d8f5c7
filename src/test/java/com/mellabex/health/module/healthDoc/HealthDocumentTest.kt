/*
 * Checks a member's health document. Each test opens HealthDocumentActivity with the member id in
 * "arg1", picks a menu row on the top fragment, edits a history list through rows and dialogs, and
 * commits. It then waits until the server's collections hold the new records. Selected entries are
 * read from the laid-out rows of a list. Opening a second activity for the same member proves the
 * saved data is read back.
 */
package com.mellabex.health.module.healthDoc

import android.app.Activity
import android.content.Intent
import com.mellabex.health.R
import com.mellabex.health.module.reportAnalyze.ReportAnalyzeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J31: a member's health record, opened as HealthDocSummaryActivity and WearerInfoSetFragment open it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HealthDocumentTest {

    /**
     * A fresh kit per test gives each test its own server and sign-in; tearDown stops it.
     */
    private val kit = DocTestKit()

    @After
    fun tearDown() = kit.stop()

    /**
     * "arg2" is added only when showIndex is given. With 0, the test expects the risk list without
     * any menu click.
     */
    private fun open(member: String, showIndex: Int? = null) = kit.start(HealthDocumentActivity::class.java,
        Intent().putExtra("arg1", member).apply { showIndex?.let { putExtra("arg2", it) } })

    /**
     * The label is matched as a substring of the row texts. The idle afterwards attaches the next
     * fragment before kit.top is asked for it.
     */
    private fun menu(activity: HealthDocumentActivity, label: Int) {
        kit.clickRow(kit.rows(kit.top(activity), R.id.healthDocRecyclerView), activity.getString(label))
        kit.idle()
    }

    /**
     * Only the first text of each laid-out row counts, and only rows inside the 4000 px layout
     * height are read.
     */
    private fun selected(activity: HealthDocumentActivity, list: Int): List<String> {
        val rv = kit.rows(kit.top(activity), list)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).map { kit.texts(rv.getChildAt(it)).first() }
    }

    @Test
    fun pastHistoryPickedAndTypedIsSavedAndShownAgain() {
        val activity = open("10002")
        menu(activity, R.string.past_medical_history)
        // Member 10002 starts with one saved disease, so the selected list must be exactly that
        // before new picks are added.
        kit.waitFor("the saved history") { selected(activity, R.id.selectRiskRecyclerView) == listOf("Hypertension") }
        kit.clickRow(kit.rows(kit.top(activity), R.id.riskRecyclerView), "Asthma")
        kit.confirm(activity)                                   // date of diagnosis: today
        kit.click(kit.top(activity), R.id.addOtherRisk)
        kit.confirm(activity, "Migraine")
        // Typing an entry is followed by one more dialog, which is confirmed as shown.
        kit.confirm(activity)
        kit.click(kit.top(activity), R.id.commit)
        // Sets are compared, so the order of saved records does not matter; only records of member
        // 10002 count.
        kit.waitFor("the saved list") {
            kit.list("diseaseHistory").filter { it["familyUserId"].asString == "10002" }.map { it["disease"].asString }.toSet() ==
                setOf("Hypertension", "Asthma", "Migraine")
        }
        val again = open("10002")
        menu(again, R.string.past_medical_history)
        kit.waitFor("the history again") { selected(again, R.id.selectRiskRecyclerView).toSet() == setOf("Hypertension", "Asthma", "Migraine") }
        // The picked row is saved with its diseaseDuid as well as its name.
        assertEquals("dis003", kit.list("diseaseHistory").first { it["disease"].asString == "Asthma" }["diseaseDuid"].asString)
    }

    @Test
    fun riskPathReturnsTheSummaryAndRefusesDuplicates() {
        val activity = open("10002", showIndex = 0)
        kit.waitFor("the saved history") { selected(activity, R.id.selectRiskRecyclerView) == listOf("Hypertension") }
        kit.clickRow(kit.rows(kit.top(activity), R.id.riskRecyclerView), "Hypertension")
        // Picking a disease that is already selected gives this toast instead of a second entry.
        assertEquals(activity.getString(R.string.value_already_exist), kit.toast())
        kit.click(kit.top(activity), R.id.commit)
        // Commit finishes the screen; the result holds the selection in "arg1", shortened with an
        // ellipsis in the expected value.
        kit.waitFor("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Hypert…", shadowOf(activity).resultIntent.getStringExtra("arg1"))
    }

    @Test
    fun familyHistoryAndSurgeryAreSavedPerMember() {
        val activity = open("10002")
        menu(activity, R.string.family_medical_history)
        kit.clickRow(kit.rows(kit.top(activity), R.id.riskRecyclerView), "Type 2 diabetes")   // no date for family history
        kit.click(kit.top(activity), R.id.commit)
        // Family history shares the diseaseHistory collection with past history and is told apart
        // by type "1".
        kit.waitFor("family history") { kit.list("diseaseHistory").any { it["type"].asString == "1" && it["disease"].asString == "Type 2 diabetes" } }
        // After commit the menu fragment comes back; waiting for it keeps the next menu click off
        // the old list.
        kit.waitFor("the menu") { kit.top(activity) is HealthDocumentFragment }
        menu(activity, R.string.surgery_history)
        kit.clickRow(kit.rows(kit.top(activity), R.id.surgeryRecyclerView), "Appendectomy")
        kit.confirm(activity)
        kit.click(kit.top(activity), R.id.commit)
        // Whole lists are compared, so exactly one surgery record may exist, and it belongs to
        // this member.
        kit.waitFor("surgery history") { kit.list("operationHistory").map { it["operationDuid"].asString to it["familyUserId"].asString } == listOf("op001" to "10002") }
    }

    @Test
    fun allergiesAreSavedAndMedicinesShown() {
        val activity = open("10002")
        menu(activity, R.string.allergy_history)
        kit.click(kit.top(activity), R.id.addContent)
        // An empty entry is refused with a toast and no record, so addContent is clicked again for
        // the real entry.
        kit.confirm(activity, "")
        assertEquals(activity.getString(R.string.content_should_not_be_empty), kit.toast())
        kit.click(kit.top(activity), R.id.addContent)
        kit.confirm(activity, "Penicillin")
        kit.click(kit.top(activity), R.id.commit)
        kit.waitFor("the allergy") {
            // Allergies are stored in userRecords, keyed by userUid with type 0, not in
            // diseaseHistory.
            kit.list("userRecords").any { it["userUid"].asString == "10002" && it["type"].asInt == 0 && it["allergy"].asString == "Penicillin" }
        }
        kit.waitFor("the menu") { kit.top(activity) is HealthDocumentFragment }
        menu(activity, R.string.use_medicine_history)
        // The medicine list is only shown, filled from the member's data already on the server.
        kit.waitFor("the medicine") { selected(activity, R.id.otherHisRecyclerView) == listOf("Amlodipine") }
    }

    @Test
    fun reportRowOnlyOnTheSelectedMembersFileOpensReports() {
        val other = open("10002")
        // Another member's file shows five menu rows.
        kit.waitFor("the menu") { kit.rows(kit.top(other), R.id.healthDocRecyclerView).adapter!!.itemCount == 5 }
        // Without "arg1", the file of the selected member opens; it has a sixth row for reports.
        val own = kit.start(HealthDocumentActivity::class.java)
        menu(own, R.string.survey_report_analyze)
        // The started activity is read from the shadow, not from the running screen.
        assertEquals(ReportAnalyzeActivity::class.java.name, shadowOf(own).nextStartedActivity.component!!.className)
        assertTrue(kit.rows(kit.top(own), R.id.healthDocRecyclerView).adapter!!.itemCount == 6)
    }
}
