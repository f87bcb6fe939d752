package com.zallelia;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Android's job scheduler as the host plays it (registered in robolectric.properties): keeps the
 * work each job service is given (Robolectric's scheduler keeps only the job), and runs it on the
 * service when the host lets the system's turn come.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> WORK = new ArrayList<>();

    @Override
    @Implementation(minSdk = 26)
    public int enqueue(JobInfo job, JobWorkItem work) {
        // The intent is copied with the job's service as its component, so runQueuedWork knows
        // which class to build.
        WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
        // Robolectric's scheduler still records the job itself.
        return super.enqueue(job, work);
    }

    /** Runs each queued work item, in order, on a started instance of its JobIntentService. */
    static void runQueuedWork() throws Exception {
        // onHandleWork is protected, so it is called through reflection, straight on the instance.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Items are taken from the front, first in first out. Work queued while an item runs is
        // handled in the same call.
        while (!WORK.isEmpty()) {
            Intent work = WORK.remove(0);
            // Each item gets a fresh service instance that is created and then destroyed.
            ServiceController<? extends JobIntentService> service = Robolectric.buildService(
                    Class.forName(work.getComponent().getClassName()).asSubclass(JobIntentService.class)).create();
            handle.invoke(service.get(), work);
            service.destroy();
        }
    }

    @Resetter
    public static void reset() {
        // WORK is static, so it is cleared between tests.
        WORK.clear();
    }
}
