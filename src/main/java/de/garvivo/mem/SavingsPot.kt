package de.garvivo.mem

data class SavingsPot(
    val id: String,
    val name: String,
    val targetCents: Long,
    val savedCents: Long = 0L
)
