/*
 * Keeps the whole budget (bank balance, cash, fixed costs, dated entries, savings, savings pots
 * and an optional weekly budget with savings allocations) as one immutable BudgetState held in
 * Compose state and mirrored into a private SharedPreferences file. Every mutator builds a changed
 * copy and passes it to update, which publishes the copy and then serializes it with save. A
 * preference listener re-runs load on any change, so writes from any editor of this file also
 * reach state. On construction the store reloads, persists any migrated weekly-budget fields, and
 * rolls elapsed weeks forward through refreshWeeklyBudget.
 */
package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BudgetStore(private val context: Context) {
    /**
     * The application context is used so the preferences handle does not hold onto an Activity
     * passed in as context.
     */
    private val preferences = context.applicationContext.getSharedPreferences("budget_data", Context.MODE_PRIVATE)
    /**
     * Kept in a field so the registered listener stays strongly reachable for the store's
     * lifetime; each change, including the store's own apply in save, replaces state with a fresh
     * load.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        state = load()
    }
    /**
     * Must be initialized before state, because it checks the raw preference keys before anything
     * is written. It is true only for saves that have a weekly budget but lack the base-budget
     * key, the layout that load upgrades through migrateStoredWeeklyBudgetConfig.
     */
    private val needsWeeklyBudgetMigration = preferences.contains("weekStart") && !preferences.contains("weeklyBaseBudgetCents")
    var state by mutableStateOf(load())
        private set

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Writing the migrated state puts weeklyBaseBudgetCents on disk, so the next load takes
        // the stored-base branch.
        if (needsWeeklyBudgetMigration) save(state)
        refreshWeeklyBudget()
    }

    /**
     * Bank balance less the unpaid rest of all fixed costs; cash is not part of it.
     */
    val availableBankAfterFixedCosts: Long
        get() = availableBankAfterFixedCosts(state)

    val availableBankAfterReserves: Long
        get() = availableBankAfterReserves(state)

    /**
     * Same value as availableBankAfterFixedCosts.
     */
    val availableAfterFixedCosts: Long
        get() = availableBankAfterFixedCosts

    /**
     * Derived on every read from the current state, so it is null whenever no weekly budget is
     * configured and otherwise reflects entries and allocations as they are now.
     */
    val weeklyBudgetStatus: WeeklyBudgetStatus?
        get() {
            val config = state.weeklyBudget ?: return null
            val spent = weeklySpentCents(state.entries, config)
            val allocatedSavings = allocationForPeriod(state.weeklyBudgetAllocations, config.startEpochDay, config.endEpochDay)
            return WeeklyBudgetStatus(
                start = LocalDate.ofEpochDay(config.startEpochDay),
                end = LocalDate.ofEpochDay(config.endEpochDay),
                budgetCents = config.weeklyBudgetCents,
                spentCents = spent,
                remainingCents = calculateCurrentWeeklyRemaining(config.weeklyBudgetCents, spent),
                carryDeficitCents = config.carryDeficitCents,
                remainingWeeks = config.remainingWeeks,
                allocatedCents = allocatedSavings
            )
        }

    val weeklyBudgetTargets: List<WeeklyBudgetTarget>
        get() = state.weeklyBudget?.let { config ->
            weeklyBudgetTargets(config, state.weeklyBudgetAllocations)
        }.orEmpty()

    /**
     * Starts a new weekly budget and returns false without changing anything if the period is not
     * open for today or cannot be split into the requested number of weeks. Existing allocations
     * are cleared and the savings total is recomputed from them by refundedSavingsCents before the
     * first week's amount is computed.
     */
    fun configureWeeklyBudget(start: LocalDate, end: LocalDate, remainingWeeks: Int): Boolean {
        val today = LocalDate.now()
        if (!isOpenWeeklyBudgetPeriod(start, end, today)) return false
        // A request of 0 or fewer weeks is treated as 1 week.
        val weeks = remainingWeeks.coerceAtLeast(1)
        val current = state.copy(
            savingsCents = refundedSavingsCents(state.savingsCents, state.weeklyBudgetAllocations),
            weeklyBudgetAllocations = emptyList()
        )
        val periods = weeklyBudgetPeriods(start, end, weeks)
        // The split must yield exactly one period per week; any other count rejects the whole
        // configuration.
        if (periods.size != weeks) return false
        val period = periods.first()
        // Only bank expenses dated inside the first period count as already spent, so income and
        // cash spending do not lower the first week's amount.
        val periodSpentCents = current.entries
            .filter { !it.isIncome && it.account == BudgetAccount.BANK && it.epochDay in period.start.toEpochDay()..period.end.toEpochDay() }
            .sumOf { it.amountCents }
        val available = availableBankAfterFixedCosts(current)
        val firstAmount = calculateWeeklyBaseBudget(available, periodSpentCents, weeks)
        // The first week's amount is stored both as the current budget and as the base; the carry
        // deficit is left at its default.
        update(current.copy(weeklyBudget = WeeklyBudgetConfig(period.start.toEpochDay(), period.end.toEpochDay(), firstAmount, remainingWeeks = weeks, periodEndEpochDay = end.toEpochDay(), baseWeeklyBudgetCents = firstAmount)))
        return true
    }

    /**
     * Moves savings into one of the current weekly targets. The target is matched by its start day
     * only; an unknown day returns false with no change.
     */
    fun allocateSavingsToWeek(amountCents: Long, targetStartEpochDay: Long): Boolean {
        if (!isValidSavingsAllocation(amountCents, state.savingsCents)) return false
        val target = weeklyBudgetTargets.firstOrNull { it.start.toEpochDay() == targetStartEpochDay } ?: return false
        update(
            state.copy(
                savingsCents = state.savingsCents - amountCents,
                weeklyBudgetAllocations = addWeeklyBudgetAllocation(state.weeklyBudgetAllocations, target, amountCents)
            )
        )
        return true
    }

    /**
     * Not clamped, so the bank balance may be set negative, unlike cash.
     */
    fun setBalance(amountCents: Long) {
        update(state.copy(balanceCents = amountCents))
    }

    fun setCash(amountCents: Long) {
        // Negative input becomes 0.
        update(state.copy(cashCents = amountCents.coerceAtLeast(0)))
    }

    /**
     * Blank names and non-positive targets are ignored; the stored name is trimmed and given a
     * random UUID.
     */
    fun addSavingsPot(name: String, targetCents: Long) {
        if (name.isBlank() || targetCents <= 0) return
        update(state.copy(savingsPots = state.savingsPots + SavingsPot(id = UUID.randomUUID().toString(), name = name.trim(), targetCents = targetCents)))
    }

    /**
     * Only money not already reserved can go into a pot, and never more than the pot still lacks.
     * Example: 5000 free, target 10000, 8000 saved, request 3000 gives a deposit of min(3000,
     * 5000, 2000) = 2000. The bank balance itself is not changed.
     */
    fun depositToSavingsPot(id: String, amountCents: Long) {
        val pot = state.savingsPots.firstOrNull { it.id == id } ?: return
        val available = availableBankAfterReserves.coerceAtLeast(0)
        val missingAmount = (pot.targetCents - pot.savedCents).coerceAtLeast(0)
        val deposit = amountCents.coerceAtMost(available).coerceAtMost(missingAmount)
        if (deposit <= 0) return
        update(state.copy(savingsPots = state.savingsPots.map { if (it.id == id) it.copy(savedCents = it.savedCents + deposit) else it }))
    }

    fun deleteSavingsPot(id: String) {
        update(state.copy(savingsPots = state.savingsPots.filterNot { it.id == id }))
    }

    /**
     * Moves money between bank and cash; amounts that are not positive or exceed the source
     * account are silently ignored.
     */
    fun transfer(amountCents: Long, from: BudgetAccount) {
        if (amountCents <= 0) return
        when (from) {
            BudgetAccount.BANK -> if (amountCents <= state.balanceCents) {
                update(state.copy(balanceCents = state.balanceCents - amountCents, cashCents = state.cashCents + amountCents))
            }
            BudgetAccount.CASH -> if (amountCents <= state.cashCents) {
                update(state.copy(cashCents = state.cashCents - amountCents, balanceCents = state.balanceCents + amountCents))
            }
        }
    }

    fun addFixedCost(name: String, amountCents: Long) {
        // New fixed costs start with nothing paid, so their full amount counts against the
        // available bank money.
        val item = FixedCost(UUID.randomUUID().toString(), name.trim(), amountCents, 0L)
        update(state.copy(fixedCosts = state.fixedCosts + item))
    }

    fun setFixedCostPaid(id: String, paid: Boolean) {
        val item = state.fixedCosts.firstOrNull { it.id == id } ?: return
        // Skips calls that would change nothing: marking an already paid item paid, or unmarking
        // an item with no partial payment. An unpaid item with a partial payment still passes, so
        // unmarking it refunds that payment.
        if (item.paid == paid && (paid || item.paidCents == 0L)) return
        val paidAmount = if (paid) item.amountCents else 0L
        // The balance moves by the difference between the old and new paid amount. Example: amount
        // 10000 with 4000 paid; marking paid gives 4000 - 10000 = -6000, unmarking gives 4000 - 0
        // = +4000.
        val balanceChange = item.paidCents - paidAmount
        update(state.copy(
            balanceCents = state.balanceCents + balanceChange,
            fixedCosts = state.fixedCosts.map { if (it.id == id) it.copy(paidCents = paidAmount) else it }
        ))
    }

    fun addFixedCostPayment(id: String, paymentCents: Long) {
        val item = state.fixedCosts.firstOrNull { it.id == id } ?: return
        // Partial payments are capped at the unpaid rest. Example: 3000 left and 5000 offered
        // gives a payment of 3000, taken from the bank balance.
        val payment = paymentCents.coerceIn(0, item.remainingCents)
        if (payment == 0L) return
        update(state.copy(
            balanceCents = state.balanceCents - payment,
            fixedCosts = state.fixedCosts.map { if (it.id == id) it.copy(paidCents = it.paidCents + payment) else it }
        ))
    }

    fun updateFixedCost(id: String, name: String, amountCents: Long) {
        val item = state.fixedCosts.firstOrNull { it.id == id } ?: return
        // An amount below what has already been paid is rejected, so the unpaid rest cannot be
        // pushed below zero this way.
        if (amountCents < item.paidCents) return
        update(state.copy(fixedCosts = state.fixedCosts.map { if (it.id == id) it.copy(name = name.trim(), amountCents = amountCents) else it }))
    }

    fun deleteFixedCost(id: String) {
        val item = state.fixedCosts.firstOrNull { it.id == id } ?: return
        // Deleting a fixed cost refunds whatever was paid on it to the bank balance.
        update(state.copy(balanceCents = state.balanceCents + item.paidCents, fixedCosts = state.fixedCosts.filterNot { it.id == id }))
    }

    fun addEntry(description: String, amountCents: Long, isIncome: Boolean, account: BudgetAccount, date: LocalDate): Boolean {
        // Returns false and stores nothing when isEntryDateAllowed rejects the date for the
        // current weekly budget and today.
        if (!isEntryDateAllowed(date, state.weeklyBudget, LocalDate.now())) return false
        // Amounts are stored as given; the sign comes from isIncome when the account is changed.
        val entry = BudgetEntry(UUID.randomUUID().toString(), description.trim(), amountCents, isIncome, date.toEpochDay(), account)
        val change = if (isIncome) amountCents else -amountCents
        // New entries go to the front, so the list stays newest first in the order they were
        // added.
        update(withAccountChange(state, account, change).copy(entries = listOf(entry) + state.entries))
        return true
    }

    fun updateEntry(id: String, description: String, amountCents: Long, isIncome: Boolean, account: BudgetAccount, date: LocalDate): Boolean {
        val old = state.entries.firstOrNull { it.id == id } ?: return false
        // The date is only checked when it changes, so an entry whose date would now be rejected
        // can still have its text, amount or account edited.
        if (date.toEpochDay() != old.epochDay && !isEntryDateAllowed(date, state.weeklyBudget, LocalDate.now())) return false
        val oldChange = if (old.isIncome) old.amountCents else -old.amountCents
        val newChange = if (isIncome) amountCents else -amountCents
        val updated = old.copy(
            description = description.trim(),
            amountCents = amountCents,
            isIncome = isIncome,
            epochDay = date.toEpochDay(),
            account = account
        )
        // The old effect is reversed on the old account before the new one is applied to the new
        // account, which also covers switching accounts. Example: a 2000 bank expense changed to a
        // 2500 cash expense gives bank +2000 and cash -2500.
        val adjusted = withAccountChange(
            withAccountChange(state, old.account, -oldChange),
            account,
            newChange
        )
        update(adjusted.copy(entries = state.entries.map { if (it.id == id) updated else it }))
        return true
    }

    fun deleteEntry(id: String) {
        val entry = state.entries.firstOrNull { it.id == id } ?: return
        val change = if (entry.isIncome) entry.amountCents else -entry.amountCents
        // Deleting reverses the entry's effect on the account it was booked to.
        update(withAccountChange(state, entry.account, -change).copy(entries = state.entries.filterNot { it.id == id }))
    }

    private fun withAccountChange(budgetState: BudgetState, account: BudgetAccount, change: Long): BudgetState =
        when (account) {
            BudgetAccount.BANK -> budgetState.copy(balanceCents = budgetState.balanceCents + change)
            BudgetAccount.CASH -> budgetState.copy(cashCents = budgetState.cashCents + change)
        }

    /**
     * Every change goes through here, so memory and preferences hold the same value right after
     * the call.
     */
    private fun update(newState: BudgetState) {
        state = newState
        save(newState)
    }

    /**
     * Safe to call repeatedly: it does nothing without a weekly budget or while the current week
     * has not ended, and it writes only if at least one week was advanced.
     */
    fun refreshWeeklyBudget() {
        var current = state
        var config = current.weeklyBudget ?: return
        val today = LocalDate.now()
        var changed = false
        // Roll over every elapsed week, moving leftovers to savings and dropping that week's allocations.
        while (today.toEpochDay() > config.endEpochDay && config.remainingWeeks > 1)
            {
            val advance = advanceWeeklyBudgetConfig(
                config,
                weeklySpentCents(current.entries, config)
            ) ?: break
            // Allocations are matched against the week being closed, so this must run before
            // config is replaced with the next week.
            current = current.copy(
                savingsCents = current.savingsCents + advance.savingsIncreaseCents,
                weeklyBudgetAllocations = current.weeklyBudgetAllocations.filterNot { it.startEpochDay == config.startEpochDay && it.endEpochDay == config.endEpochDay }
            )
            config = advance.config
            current = current.copy(weeklyBudget = config)
            changed = true
        }
        if (changed) update(current)
    }

    /**
     * Ceiling division of the days left in start's month by the period length, at least 1.
     * Example: start on the 10th of a 31-day month, 7-day period: (22 + 6) / 7 = 4.
     */
    private fun weeksUntilMonthEnd(start: LocalDate, end: LocalDate): Long {
        val periodDays = (ChronoUnit.DAYS.between(start, end) + 1).coerceAtLeast(1)
        val monthEnd = start.withDayOfMonth(start.lengthOfMonth())
        val remainingDays = (ChronoUnit.DAYS.between(start, monthEnd) + 1).coerceAtLeast(1)
        return ((remainingDays + periodDays - 1) / periodDays).coerceAtLeast(1)
    }


    private fun availableBankAfterFixedCosts(budgetState: BudgetState): Long =
        calculateAvailableAfterFixedCosts(
            balanceCents = budgetState.balanceCents,
            remainingFixedCostsCents = budgetState.fixedCosts.sumOf { it.remainingCents }
        )

    /**
     * Passes the savings total, the sum saved in all pots and the sum of all weekly allocations to
     * calculateAvailableAfterReserves; depositToSavingsPot caps deposits with this value.
     */
    private fun availableBankAfterReserves(budgetState: BudgetState): Long =
        calculateAvailableAfterReserves(
            availableAfterFixedCostsCents = availableBankAfterFixedCosts(budgetState),
            savingsCents = budgetState.savingsCents,
            savingsPotsCents = budgetState.savingsPots.sumOf { it.savedCents },
            weeklyAllocationsCents = budgetState.weeklyBudgetAllocations.sumOf { it.amountCents }
        )

    /**
     * Lists are stored as JSON strings under their own keys, and the key names must match the ones
     * load reads.
     */
    private fun save(value: BudgetState) {
        val fixedCosts = JSONArray()
        value.fixedCosts.forEach {
            fixedCosts.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("amountCents", it.amountCents)
                    .put("paidCents", it.paidCents)
            )
        }

        val entries = JSONArray()
        value.entries.forEach { entry ->
            entries.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("description", entry.description)
                    .put("amountCents", entry.amountCents)
                    .put("isIncome", entry.isIncome)
                    .put("epochDay", entry.epochDay)
                    .put("account", entry.account.name)
            )
        }

        val savingsPots = JSONArray()
        value.savingsPots.forEach { pot ->
            savingsPots.put(
                JSONObject()
                    .put("id", pot.id)
                    .put("name", pot.name)
                    .put("targetCents", pot.targetCents)
                    .put("savedCents", pot.savedCents)
            )
        }

        val weeklyBudgetAllocations = JSONArray()
        value.weeklyBudgetAllocations.forEach { allocation ->
            weeklyBudgetAllocations.put(
                JSONObject()
                    .put("startEpochDay", allocation.startEpochDay)
                    .put("endEpochDay", allocation.endEpochDay)
                    .put("amountCents", allocation.amountCents)
            )
        }

        val editor = preferences.edit()
            .putLong("balanceCents", value.balanceCents)
            .putLong("cashCents", value.cashCents)
            .putString("fixedCosts", fixedCosts.toString())
            .putString("entries", entries.toString())
            .putString("savingsPots", savingsPots.toString())
            .putString("weeklyBudgetAllocations", weeklyBudgetAllocations.toString())
            .putString("fixedCostMonth", YearMonth.now().toString())
            .putLong("savingsCents", value.savingsCents)
        // Without a weekly budget all weekly keys are removed, so load sees no weekStart and
        // returns a null weekly budget.
        value.weeklyBudget?.let { weeklyBudget ->
            editor.putLong("weekStart", weeklyBudget.startEpochDay)
                .putLong("weekEnd", weeklyBudget.endEpochDay)
                .putLong("weeklyBudgetCents", weeklyBudget.weeklyBudgetCents)
                .putLong("weeklyCarryDeficit", weeklyBudget.carryDeficitCents)
                .putInt("weeklyRemainingWeeks", weeklyBudget.remainingWeeks)
                .putLong("weeklyPeriodEnd", weeklyBudget.periodEndEpochDay)
                .putLong("weeklyBaseBudgetCents", weeklyBudget.baseWeeklyBudgetCents)
        } ?: editor.remove("weekStart")
            .remove("weekEnd")
            .remove("weeklyBudgetCents")
            .remove("weeklyCarryDeficit")
            .remove("weeklyRemainingWeeks")
            .remove("weeklyPeriodEnd")
            .remove("weeklyBaseBudgetCents")
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // write failures are not reported here.
        editor.apply()
    }

    private fun load(): BudgetState {
        val currentMonth = YearMonth.now().toString()
        // Paid amounts of fixed costs are only kept within the month they were saved in.
        val isCurrentFixedCostMonth = preferences.getString("fixedCostMonth", null) == currentMonth
        // A list entry that can't be read is skipped. Any other malformed value makes the whole load
        // fall back to an empty BudgetState.
        return runCatching {
            val fixedCostsJson = JSONArray(preferences.getString("fixedCosts", "[]"))
            val entriesJson = JSONArray(preferences.getString("entries", "[]"))
            val savingsPotsJson = JSONArray(preferences.getString("savingsPots", "[]"))
            val allocationsJson = JSONArray(preferences.getString("weeklyBudgetAllocations", "[]"))
            val balanceCents = preferences.getLong("balanceCents", 0)
            val cashCents = preferences.getLong("cashCents", 0)

            val fixedCosts = (0 until fixedCostsJson.length()).mapNotNull { index -> runCatching {
                val item = fixedCostsJson.getJSONObject(index)
                FixedCost(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    amountCents = item.getLong("amountCents"),
                    paidCents = when {
                        // A save from an earlier month yields no paid amount, whatever was stored.
                        !isCurrentFixedCostMonth -> 0
                        item.has("paidCents") -> item.getLong("paidCents")
                        // Older items that carry only a paid flag count as fully paid.
                        item.optBoolean("paid", false) -> item.getLong("amountCents")
                        else -> 0
                    }
                )
            }.getOrNull() }

            val entries = (0 until entriesJson.length()).mapNotNull { index -> runCatching {
                val item = entriesJson.getJSONObject(index)
                BudgetEntry(
                    id = item.getString("id"),
                    description = item.getString("description"),
                    amountCents = item.getLong("amountCents"),
                    isIncome = item.getBoolean("isIncome"),
                    epochDay = item.optLong("epochDay", 0),
                    account = runCatching { BudgetAccount.valueOf(item.optString("account", BudgetAccount.BANK.name)) }
                        .getOrDefault(BudgetAccount.BANK)
                )
            }.getOrNull() }

            val weeklyBudget = if (preferences.contains("weekStart")) {
                val start = preferences.getLong("weekStart", 0)
                val end = preferences.getLong("weekEnd", 0)
                // Stored week counts below 1 are raised to 1.
                // A restored backup holds every number as a Long, an older save an Int.
                val remainingWeeks = ((preferences.all["weeklyRemainingWeeks"] as? Number)?.toInt() ?: 1).coerceAtLeast(1)
                // A stored period end marks the current layout; without it the values go through
                // migrateLegacyWeeklyBudgetConfig.
                val hasPeriodEnd = preferences.contains("weeklyPeriodEnd")
                val hasBaseBudget = preferences.contains("weeklyBaseBudgetCents")
                migrateStoredWeeklyBudgetConfig(
                    config = if (hasPeriodEnd) {
                        val amount = preferences.getLong("weeklyBudgetCents", 0)
                        val carry = preferences.getLong("weeklyCarryDeficit", 0)
                        WeeklyBudgetConfig(
                            startEpochDay = start,
                            endEpochDay = end,
                            weeklyBudgetCents = amount,
                            carryDeficitCents = carry,
                            remainingWeeks = remainingWeeks,
                            periodEndEpochDay = preferences.getLong("weeklyPeriodEnd", end),
                            baseWeeklyBudgetCents = preferences.getLong("weeklyBaseBudgetCents", amount + carry)
                        )
                    } else {
                        migrateLegacyWeeklyBudgetConfig(
                            startEpochDay = start,
                            endEpochDay = end,
                            weeklyBudgetCents = preferences.getLong("weeklyBudgetCents", 0),
                            carryDeficitCents = preferences.getLong("weeklyCarryDeficit", 0),
                            remainingWeeks = remainingWeeks
                        )
                    },
                    hasStoredBaseBudget = hasBaseBudget
                )
            } else {
                null
            }

            val savingsCents = preferences.getLong("savingsCents", 0)

            val savingsPots = (0 until savingsPotsJson.length()).mapNotNull { index -> runCatching {
                val item = savingsPotsJson.getJSONObject(index)
                SavingsPot(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    targetCents = item.getLong("targetCents"),
                    savedCents = item.optLong("savedCents", 0)
                )
            }.getOrNull() }

            val weeklyBudgetAllocations = (0 until allocationsJson.length()).mapNotNull { index -> runCatching {
                val item = allocationsJson.getJSONObject(index)
                WeeklyBudgetAllocation(
                    startEpochDay = item.getLong("startEpochDay"),
                    endEpochDay = item.getLong("endEpochDay"),
                    amountCents = item.getLong("amountCents")
                )
            }.getOrNull() }.filter { it.amountCents > 0 && it.endEpochDay >= it.startEpochDay }

            // Arguments are positional, so their order must follow the BudgetState constructor.
            BudgetState(balanceCents, cashCents, fixedCosts, entries, weeklyBudget, savingsCents, savingsPots, weeklyBudgetAllocations)
        }.getOrElse { BudgetState() }
    }
}
