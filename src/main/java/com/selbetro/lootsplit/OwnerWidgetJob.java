/*
 * Runs the periodic background refresh shared by owner and companion widgets. schedule registers
 * one persisted job every 30 minutes with 5 minutes of flex, only when a token is stored.
 * onStartJob cancels the job when no widget of either kind is placed, otherwise starts a refresh
 * and calls jobFinished when it reports, asking for a retry on transient failure. onStopJob marks
 * the run stopped so a late result does not finish it again.
 */
package com.selbetro.lootsplit;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

public class OwnerWidgetJob extends JobService {
    static final int ID = 197401;
    /**
     * Written by onStopJob and read in the refresh callback, hence volatile.
     */
    private volatile boolean stopped;
    private WidgetRefresh.Task work;

    static void schedule(Context context) {
        if (WidgetStore.read(context).optString("token").isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo current = scheduler.getPendingJob(ID);
        // Scheduling again with the same id would replace the pending job, so a job that is
        // already periodic and persisted is left alone.
        if (
            current == null || !current.isPeriodic() || !current.isPersisted()
        ) {
            scheduler.schedule(new JobInfo.Builder(
                ID,
                new ComponentName(context, OwnerWidgetJob.class)
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60 * 1000L, 5 * 60 * 1000L)
                .setPersisted(true)
                .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        }
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(ID);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        if (
            OwnerWidgetProvider.ids(this).length
                + CompanionWidgetProvider.ids(this).length == 0
        ) {
            cancel(this);
            return false;
        }
        work = WidgetRefresh.request(getApplicationContext(), false, result -> {
            if (!stopped) {
                jobFinished(parameters, WidgetRefresh.transientFailure(result));
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        WidgetRefresh.cancelBackground(work);
        JSONObject state = WidgetStore.read(this);
        // A retry is requested while a token is stored or storage was flagged unavailable.
        return !state.optString("token").isEmpty()
            || state.optBoolean(WidgetStore.UNAVAILABLE);
    }
}
