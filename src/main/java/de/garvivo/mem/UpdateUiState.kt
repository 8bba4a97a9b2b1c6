package de.garvivo.mem

/**
 * Only title and status are required; versionName and progress stay null unless set.
 */
internal data class UpdateUiState(
    val title: String,
    val status: String,
    val versionName: String? = null,
    val progress: Int? = null,
    val action: UpdateAction = UpdateAction.NONE
)
