/*
 * One campaign milestone, ordered by stepNumber; targetSol and status default to 0.0 and "pending"
 * when it is built without them.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class MilestoneDto(
    val id: Long,
    @SerializedName("step_number")
    val stepNumber: Int,
    val title: String,
    val description: String? = null,
    @SerializedName("target_sol")
    val targetSol: Double = 0.0,
    val status: String = "pending"
)
