/*
 * Risk history made of two optional disease lists.
 */
package com.mellabex.health.entity

/**风险历史*/
data class RiskHistory(
    val diseases: List<Diseases>?,
    val otherDiseases: List<Diseases>?
) {
    /**
     * Rebuilt on every access, with diseases first and otherDiseases after; a null list counts as
     * empty.
     */
    val riskList: List<Diseases> get() {
        val diseaseList = diseases?.toMutableList() ?: mutableListOf()
        val otherDiseaseList = this.otherDiseases?.toMutableList() ?: mutableListOf()
        return diseaseList + otherDiseaseList
    }
}
