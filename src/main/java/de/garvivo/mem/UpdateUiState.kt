package de.garvivo.mem

/**
 * Only title and message are required; version and progress stay null unless set.
 */
internal data class UpdateUiState(
    val title: String,
    val message: String,
    val version: String? = null,
    val progress: Int? = null,
    val action: UpdateAction = UpdateAction.NONE
)
