/*
 * Binds SurveyReportSummary as ResultBodyDataParser's data type and adds no behavior of its own.
 */
package com.mellabex.health.module.reportAnalyze

import com.mellabex.health.entity.SurveyReportSummary
import com.mellabex.health.network.ResultBodyDataParser

class SurveyReportSummaryParser : ResultBodyDataParser<SurveyReportSummary>() {

}
