package de.garvivo.mem

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Whether today lies inside a valid weekly budget period. */
fun isOpenWeeklyBudgetPeriod(start: LocalDate, end: LocalDate, today: LocalDate): Boolean =
    !end.isBefore(start) && !start.isAfter(today) && !end.isBefore(today)

/**
 * While a weekly budget is open, any day of the stored week up to today can be
 * filled in. Without a config only today is allowed.
 */
fun isEntryDateAllowed(date: LocalDate, config: WeeklyBudgetConfig?, today: LocalDate): Boolean {
    // Without a config, only today is allowed.
    if (config == null) return date == today

    val start = LocalDate.ofEpochDay(config.startEpochDay)
    val end = LocalDate.ofEpochDay(config.endEpochDay)
    if (!isOpenWeeklyBudgetPeriod(start, end, today)) return false

    // Days of the open week after today are rejected.
    return !date.isBefore(start) && !date.isAfter(minOf(end, today))
}

/**
 * Split one durable savings period into fixed consecutive calendar weeks.
 * The first and last weeks may be shorter, but every middle week starts on a
 * Monday and ends on a Sunday.
 */
fun weeklyBudgetPeriods(
    periodStart: LocalDate,
    periodEnd: LocalDate,
    weeks: Int,
): List<WeeklyBudgetPeriod> {
    // Zero or negative week counts and a reversed range yield no periods.
    if (weeks <= 0 || periodEnd.isBefore(periodStart)) return emptyList()
    if (weeks == 1) return listOf(WeeklyBudgetPeriod(periodStart, periodEnd))

    // The first week ends on the next or same Sunday: a Monday start gives exactly seven days, a
    // Wednesday start five.
    val firstEnd = minOf(periodStart.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)), periodEnd)
    val periods = mutableListOf(WeeklyBudgetPeriod(periodStart, firstEnd))
    var start = firstEnd.plusDays(1)

    repeat(weeks - 1) { index ->
        if (start.isAfter(periodEnd)) return emptyList()
        // Leave at least one day for every week that still follows this one.
        val remainingWeeks = weeks - index - 2
        // With 4 weeks, index 0 leaves remainingWeeks = 2, so this end is capped two days before
        // periodEnd.
        val plannedEnd = periodEnd.minusDays(remainingWeeks.toLong())
        // The final iteration always runs to periodEnd, so the last week takes any leftover days
        // and can exceed seven.
        val end = if (index == weeks - 2) periodEnd else minOf(start.plusDays(6), plannedEnd)
        if (end.isBefore(start)) return emptyList()
        periods += WeeklyBudgetPeriod(start, end)
        start = end.plusDays(1)
    }

    // This is empty whenever the weeks cannot reach exactly periodEnd, so callers never get a
    // partial split.
    return periods.takeIf { it.last().end == periodEnd }.orEmpty()
}

/** Builds a config from legacy stored fields, cutting the first week at its calendar end. */
fun migrateLegacyWeeklyBudgetConfig(
    startEpochDay: Long,
    endEpochDay: Long,
    weeklyBudgetCents: Long,
    carryDeficitCents: Long,
    remainingWeeks: Int,
): WeeklyBudgetConfig {
    // Zero or negative legacy counts become a single week.
    val weeks = remainingWeeks.coerceAtLeast(1)
    val start = LocalDate.ofEpochDay(startEpochDay)
    val originalEnd = LocalDate.ofEpochDay(endEpochDay)
    // If the split yields nothing, the stored end is kept as the first week's end.
    val end = weeklyBudgetPeriods(start, originalEnd, weeks).firstOrNull()?.end?.toEpochDay() ?: endEpochDay
    return WeeklyBudgetConfig(
        startEpochDay = startEpochDay,
        endEpochDay = end,
        weeklyBudgetCents = weeklyBudgetCents,
        carryDeficitCents = carryDeficitCents,
        remainingWeeks = weeks,
        periodEndEpochDay = endEpochDay,
        baseWeeklyBudgetCents = weeklyBudgetCents + carryDeficitCents,
    )
}

/**
 * Fills in the base budget for configs stored without one. One specific known
 * config is corrected as well; every other config is preserved and only gains
 * a base value for later advances.
 */
fun migrateStoredWeeklyBudgetConfig(
    config: WeeklyBudgetConfig,
    hasStoredBaseBudget: Boolean,
): WeeklyBudgetConfig {
    // Configs that already have a stored base come back unchanged, so running this migration
    // repeatedly changes nothing further.
    if (hasStoredBaseBudget) return config

    val wrongStart = LocalDate.of(2026, 9, 25).toEpochDay()
    val correctStart = LocalDate.of(2026, 10, 1).toEpochDay()
    val originalWeekEnd = LocalDate.of(2026, 10, 4).toEpochDay()
    val periodEnd = LocalDate.of(2026, 10, 26).toEpochDay()

    // Only a config matching all six fields exactly is rewritten. Its end, period end and week
    // count are kept.
    return if (
        config.startEpochDay == wrongStart &&
        config.endEpochDay == originalWeekEnd &&
        config.periodEndEpochDay == periodEnd &&
        config.weeklyBudgetCents == 22791L &&
        config.carryDeficitCents == 0L &&
        config.remainingWeeks == 4
    ) {
        config.copy(
            startEpochDay = correctStart,
            weeklyBudgetCents = 11000L,
            carryDeficitCents = 0L,
            baseWeeklyBudgetCents = 11000L,
        )
    } else {
        // The base equals the legacy budget plus its carried deficit, as in
        // migrateLegacyWeeklyBudgetConfig.
        config.copy(baseWeeklyBudgetCents = config.weeklyBudgetCents + config.carryDeficitCents)
    }
}

/** All still-open calendar weeks from the visible weekly budget to its savings end. */
fun remainingWeeklyBudgetPeriods(config: WeeklyBudgetConfig): List<WeeklyBudgetPeriod> {
    val currentStart = LocalDate.ofEpochDay(config.startEpochDay)
    val currentEnd = LocalDate.ofEpochDay(config.endEpochDay)
    val savingsEnd = LocalDate.ofEpochDay(config.periodEndEpochDay)
    val weekCount = config.remainingWeeks.coerceAtLeast(1)
    // Unlike weeklyBudgetPeriods, later weeks reserve no days for the weeks after them. A savings
    // end reached too early yields an empty list.
    if (currentEnd.isBefore(currentStart) || savingsEnd.isBefore(currentEnd)) return emptyList()

    val periods = mutableListOf(WeeklyBudgetPeriod(currentStart, currentEnd))
    var start = currentEnd.plusDays(1)
    repeat(weekCount - 1) { index ->
        if (start.isAfter(savingsEnd)) return emptyList()
        val end = if (index == weekCount - 2) savingsEnd else minOf(start.plusDays(6), savingsEnd)
        periods += WeeklyBudgetPeriod(start, end)
        start = end.plusDays(1)
    }

    return periods.takeIf { it.last().end == savingsEnd }.orEmpty()
}

/** Pair every calendar week from now to the config end with its summed allocations. */
fun weeklyBudgetTargets(
    config: WeeklyBudgetConfig,
    allocations: List<WeeklyBudgetAllocation>,
): List<WeeklyBudgetTarget> = remainingWeeklyBudgetPeriods(config).map { period ->
    val start = period.start.toEpochDay()
    val end = period.end.toEpochDay()
    // Allocations count only when their start and end equal the recomputed week exactly. Any other
    // range is counted in no week.
    WeeklyBudgetTarget(period.start, period.end, allocations.filter { it.startEpochDay == start && it.endEpochDay == end }.sumOf { it.amountCents })
}

fun allocationForPeriod(
    allocations: List<WeeklyBudgetAllocation>,
    startEpochDay: Long,
    endEpochDay: Long,
): Long = allocations
    .filter { it.startEpochDay == startEpochDay && it.endEpochDay == endEpochDay }
    .sumOf { it.amountCents }

/** Add to any allocation already attached to the selected week. */
fun addWeeklyBudgetAllocation(
    allocations: List<WeeklyBudgetAllocation>,
    target: WeeklyBudgetTarget,
    amountCents: Long,
): List<WeeklyBudgetAllocation> {
    val start = target.start.toEpochDay()
    val end = target.end.toEpochDay()
    val existing = allocationForPeriod(allocations, start, end)
    // Merging keeps one entry per week. A negative amount lowers that week's total.
    return (allocations.filterNot { it.startEpochDay == start && it.endEpochDay == end } +
        WeeklyBudgetAllocation(start, end, existing + amountCents))
        .sortedBy { it.startEpochDay }
}

/** Split the full shared resource evenly across every remaining week. */
fun calculateWeeklyBaseBudget(
    availableCents: Long,
    alreadySpentCents: Long,
    remainingWeeks: Int,
): Long = (availableCents + alreadySpentCents).coerceAtLeast(0) / remainingWeeks.coerceAtLeast(1)

/** Count real expenses from the whole weekly period, including earlier open dates. */
fun weeklySpentCents(entries: List<BudgetEntry>, config: WeeklyBudgetConfig): Long =
    entries.filter {
        // Both ends are inclusive, and income entries are never counted.
        !it.isIncome && it.epochDay in config.startEpochDay..config.endEpochDay
    }.sumOf { it.amountCents }

fun calculateCurrentWeeklyRemaining(weeklyBudgetCents: Long, spentCents: Long): Long =
    weeklyBudgetCents - spentCents

/** Carry deficits from the base budget and release unused per-week savings. */
fun calculateWeeklyBudgetRollover(
    baseWeeklyBudgetCents: Long,
    weeklyBudgetCents: Long,
    spentCents: Long,
): WeeklyBudgetRollover {
    val remainingCents = calculateCurrentWeeklyRemaining(weeklyBudgetCents, spentCents)
    // With budget 10000 and spent 12500, remaining is -2500. That gives carry 2500, next budget
    // base-2500 and no savings increase. Spending 8000 instead gives carry 0, savings +2000 and
    // next budget equal to base.
    val carryDeficitCents = (-remainingCents).coerceAtLeast(0)
    return WeeklyBudgetRollover(
        nextBudgetCents = (baseWeeklyBudgetCents - carryDeficitCents).coerceAtLeast(0),
        carryDeficitCents = carryDeficitCents,
        savingsIncreaseCents = remainingCents.coerceAtLeast(0),
    )
}

fun advanceWeeklyBudgetConfig(
    config: WeeklyBudgetConfig,
    spentCents: Long,
): WeeklyBudgetAdvance? {
    // The last remaining week cannot advance, so callers get null.
    if (config.remainingWeeks <= 1) return null

    val nextStart = LocalDate.ofEpochDay(config.endEpochDay).plusDays(1)
    val savingsEnd = LocalDate.ofEpochDay(config.periodEndEpochDay)
    if (nextStart.isAfter(savingsEnd)) return null

    val nextWeeks = config.remainingWeeks - 1
    // The final remaining week absorbs every day up to the savings end.
    val nextEnd = if (nextWeeks == 1) {
        savingsEnd
    } else {
        minOf(nextStart.plusDays(6), savingsEnd)
    }
    val rollover = calculateWeeklyBudgetRollover(
        baseWeeklyBudgetCents = config.baseWeeklyBudgetCents,
        weeklyBudgetCents = config.weeklyBudgetCents,
        spentCents = spentCents,
    )
    return WeeklyBudgetAdvance(
        config = WeeklyBudgetConfig(
            startEpochDay = nextStart.toEpochDay(),
            endEpochDay = nextEnd.toEpochDay(),
            weeklyBudgetCents = rollover.nextBudgetCents,
            carryDeficitCents = rollover.carryDeficitCents,
            remainingWeeks = nextWeeks,
            periodEndEpochDay = config.periodEndEpochDay,
            baseWeeklyBudgetCents = config.baseWeeklyBudgetCents,
        ),
        savingsIncreaseCents = rollover.savingsIncreaseCents,
    )
}

/** Savings total including every weekly allocation. */
fun refundedSavingsCents(
    savingsCents: Long,
    allocations: List<WeeklyBudgetAllocation>,
): Long = savingsCents + allocations.sumOf { it.amountCents }

/** Shared distributable amount after reserving unpaid fixed costs. */
fun calculateAvailableAfterFixedCosts(
    balanceCents: Long,
    remainingFixedCostsCents: Long,
): Long = balanceCents - remainingFixedCostsCents

/**
 * The result is not clamped and can be negative.
 */
fun calculateAvailableAfterReserves(
    availableAfterFixedCostsCents: Long,
    savingsCents: Long,
    savingsPotsCents: Long,
    weeklyAllocationsCents: Long,
): Long = availableAfterFixedCostsCents - savingsCents - savingsPotsCents - weeklyAllocationsCents

/**
 * A savings transfer must be positive and must remain within the overall savings
 * reserve.
 */
fun isValidSavingsAllocation(amountCents: Long, savingsCents: Long): Boolean =
    amountCents > 0 && amountCents <= savingsCents
