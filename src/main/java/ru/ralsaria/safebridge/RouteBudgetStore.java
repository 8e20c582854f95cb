/*
 * Persists a route-count budget in private preferences and moves it in tiers of STEP. Callers read
 * preferredBudget, cut their list with limit, then report markSuccess or markFailureAndReduce,
 * which raises or lowers the stored budget for the next attempt. A stored budget of 0 makes
 * preferredBudget return 0 for any total, and status formats the stored values as text.
 */
package ru.ralsaria.safebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the largest route set that previously worked. */
final class RouteBudgetStore {
    static final int MIN_ROUTES = 500;
    static final int STEP = 500;

    private static final String PREFS = "safebridge_route_budget";
    private static final String ROUTE_BUDGET = "route_budget";
    private static final String LAST_WORKING_SIZE = "last_working_size";
    private static final String LAST_FULL_SIZE = "last_full_size";
    private static final String FIRST_FAILED_SIZE = "first_failed_size";

    private RouteBudgetStore() {}

    static int preferredBudget(Context context, int totalRoutes) {
        if (totalRoutes <= 0) return 0;
        // With nothing stored, the first try uses MIN_ROUTES; a total of 500 or less is used whole
        // unless the budget is 0.
        int budget = prefs(context).getInt(ROUTE_BUDGET, MIN_ROUTES);
        if (budget == 0) return 0;
        if (totalRoutes <= MIN_ROUTES) return totalRoutes;
        return clampToTier(budget, totalRoutes);
    }

    /**
     * Keeps the first budget routes in order, as an unmodifiable copy; a null or empty list, or a
     * budget of 0 or less, gives an empty list.
     */
    static List<String> limit(List<String> routes, int budget) {
        if (routes == null || routes.isEmpty()) return Collections.emptyList();
        if (budget <= 0) return Collections.emptyList();
        if (budget >= routes.size()) return Collections.unmodifiableList(new ArrayList<>(routes));
        return Collections.unmodifiableList(new ArrayList<>(routes.subList(0, budget)));
    }

    /**
     * Stores the total and the size that worked, then picks the next size: the full total once
     * everything worked, otherwise one STEP up, rounded to a tier. With 3000 routes and 1000
     * working the next try is 1500, unless a size of 1500 or less is already recorded as failed,
     * in which case 1000 stays.
     */
    static void markSuccess(Context context, int totalRoutes, int workingSize) {
        if (totalRoutes <= 0 || workingSize <= 0) return;
        SharedPreferences prefs = prefs(context);
        int actualWorkingSize = Math.min(workingSize, totalRoutes);
        int nextBudget;
        if (actualWorkingSize >= totalRoutes) {
            nextBudget = totalRoutes;
        } else {
            nextBudget = clampToTier(actualWorkingSize + STEP, totalRoutes);
            // Never retry a size at or above the first size that failed.
            int firstFailed = prefs.getInt(FIRST_FAILED_SIZE, 0);
            if (firstFailed > 0 && nextBudget >= firstFailed) nextBudget = actualWorkingSize;
        }
        prefs(context).edit()
            .putInt(LAST_FULL_SIZE, totalRoutes)
            .putInt(LAST_WORKING_SIZE, actualWorkingSize)
            .putInt(ROUTE_BUDGET, nextBudget)
            .apply();
    }

    /**
     * Records triedSize as the failed size, replacing any earlier one, and steps down by STEP but
     * not below MIN_ROUTES, so 1500 gives 1000 and 700 gives 500. A failure at 500 or less stores
     * 0.
     */
    static int markFailureAndReduce(Context context, int triedSize) {
        if (triedSize <= MIN_ROUTES) {
            prefs(context).edit()
                .putInt(FIRST_FAILED_SIZE, triedSize)
                .putInt(ROUTE_BUDGET, 0)
                .apply();
            return 0;
        }
        int next = Math.max(MIN_ROUTES, triedSize - STEP);
        prefs(context).edit()
            .putInt(FIRST_FAILED_SIZE, triedSize)
            .putInt(ROUTE_BUDGET, next)
            .apply();
        return next;
    }

    static String status(Context context, int totalRoutes, int applied) {
        SharedPreferences prefs = prefs(context);
        int last = prefs.getInt(LAST_WORKING_SIZE, 0);
        int next = prefs.getInt(ROUTE_BUDGET, MIN_ROUTES);
        int firstFailed = prefs.getInt(FIRST_FAILED_SIZE, 0);
        return "routes=" + applied + "/" + totalRoutes
            + ", tier_step=" + STEP
            + ", last_working=" + last
            + ", next_try=" + (next == 0 ? 0 : clampToTier(next, Math.max(totalRoutes, MIN_ROUTES)))
            + ", first_failed=" + firstFailed;
    }

    /**
     * Rounds the budget down to a multiple of STEP within MIN_ROUTES to totalRoutes, except that
     * reaching the total returns the total itself: (1234, 3000) gives 1000, (5000, 2700) gives
     * 2700 and (2650, 2700) gives 2500.
     */
    private static int clampToTier(int budget, int totalRoutes) {
        if (totalRoutes <= MIN_ROUTES) return Math.max(0, totalRoutes);
        int bounded = Math.max(MIN_ROUTES, Math.min(budget, totalRoutes));
        if (bounded == totalRoutes) return bounded;
        return Math.max(MIN_ROUTES, (bounded / STEP) * STEP);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
